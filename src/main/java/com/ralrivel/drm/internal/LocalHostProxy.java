/*
 * Runs a local HTTP endpoint on a loopback port chosen by the system, so the media player can read
 * content that is decrypted chunk by chunk through the native decrypt call. The constructor binds
 * serverSocket and builds proxyUrl from the port and a random path. Subclasses serve requests on
 * that socket and pass each read buffer through decryptData, which maps native result codes to
 * WVStatus errors through setError. Stopping, pausing or an error makes isActive false.
 * getMediaSize and adjustRange exchange 64-bit values with the native session.
 * isMediaPlayerConnected reads the kernel TCP tables to find which user ids hold loopback
 * connections to the proxy port.
 */
package com.ralrivel.drm.internal;

import android.os.Process;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Base for a local proxy that serves content to the media player.
 * <p>
 * It binds a server socket on the loopback interface, exposes a URL for it,
 * decrypts the data passed through it and checks through /proc/net/tcp which
 * processes are connected to its port.
 */
public abstract class LocalHostProxy extends NativeTask {
    
    /**
     * Address strings in the hex form used by the /proc/net/tcp and tcp6 tables; parseProcLine
     * accepts a row only when both of its addresses equal one of these two.
     */
    private static final String ipv4Addr = "0100007F";
    private static final String ipv6Addr = "0000000000000000FFFF00000100007F";
    
    /**
     * Counts decryptData calls since the last scrambler check and is reset to 0 after each check.
     */
    private long callCount = 0;
    /**
     * A check runs once callCount passes this value. The value doubles after each check while it
     * is below 159, so it goes 20, 40, 80, 160 and then stays at 160.
     */
    private long checkInterval = 20;
    protected String assetPath;
    /**
     * Set by notifyStopped and setError; once true, isActive returns false.
     */
    private boolean stopped = false;
    protected String proxyPath;
    protected ServerSocket serverSocket;
    private String proxyUrl;
    /**
     * Reused by every decryptData call to hand data to native decrypt, so its 65536-byte capacity
     * caps the bytes handled per call.
     */
    private ByteBuffer buffer;
    /**
     * 0 means the size has not been fetched, so getMediaSize asks native again while the cached
     * value is 0.
     */
    private long mediaSize = 0;
    protected boolean encrypted;   // whether the served content is encrypted

    /**
     * Set when native decrypt returns 7, and cleared when it returns 0 or 1.
     */
    protected boolean waitingForData = false;
    protected boolean finished = false;
    protected boolean playing = false;
    protected boolean failed = false;
    /**
     * Cleared only when setError receives AlreadyPlaying.
     */
    protected boolean canPlay = true;
    protected boolean paused = false;
    /**
     * isActive treats a value above 10000 as inactive; this class never updates it.
     */
    protected long elapsed = 0;
    protected WVStatus status = WVStatus.OK;
    protected String errorMessage = "";
    
    public LocalHostProxy(Session session, String assetPath) throws StatusException {
        super(session);
        
        try {
            // An IOException from creating, binding or configuring the socket becomes a
            // SystemCallError StatusException, so no proxy is built without a bound socket.
            serverSocket = new ServerSocket();
            // Port 0 lets the system choose the port, and proxyUrl is built from that port.
            serverSocket.bind(new InetSocketAddress("127.0.0.1", 0));
            if (session.getConnectionTimeout() >= 0) {
                // The connection timeout is used as the accept timeout in milliseconds. A value of 0 makes
                // accept wait indefinitely.
                serverSocket.setSoTimeout(session.getConnectionTimeout());
            } else {
                // A negative connection timeout falls back to an accept timeout of 5000 ms.
                serverSocket.setSoTimeout(5000);
            }
        } catch (IOException e) {
            String msg = "Server socket error. " + e.getMessage();
            throw new StatusException(WVStatus.SystemCallError, msg);
        }
        this.assetPath = assetPath;
        proxyPath = DrmHttpRequest.randomAlphaNumeric(20);
        // The URL ends with the 20-character random path, so a subclass can match requests against
        // proxyPath.
        proxyUrl = "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + proxyPath;
        buffer = ByteBuffer.allocateDirect(65536);
    }

    /**
     * Copies up to nread bytes of buf into the shared buffer, has native decrypt work on them, and
     * for codes 0 and 1 copies the decrypted bytes back to the start of buf. The return value is
     * the byte count native reports, 0 if that count is out of range, or -1 for negative nread or
     * a short result array. For other codes buf is not overwritten and the native count is still
     * returned.
     */
    protected final int decryptData(byte[] buf, int nread)
    {
        // The scrambler check runs before decryption. Each mismatch or exception records
        // TamperDetected through setError, but decryption still goes ahead.
        if (callCount++ > checkInterval) {
            
            // periodic tamper check of the native scrambler
            final int SYN = 123;
            
            try {
                int x = new Random().nextInt();
                int y = Scrambler.scramble(x);
                
                if (y == 0) {
                    setError(WVStatus.TamperDetected, "serror (21)");
                }
                
                // b is bits 8 to 13 of the scrambled value and must leave remainder 1 when divided
                // by 5.
                int b = (y & 0x3F00) >>> 8;
                
                if (b % 5 != 1) {
                    setError(WVStatus.TamperDetected, "serror (25)");
                }
                
                // Two running sums modulo 255 fold in the bytes of x in the order byte 1, byte 2,
                // byte 0, byte 3, then b, then SYN; scramble_b adds each new scramble_a. For
                // example, x = 0 and b = 6 give scramble_a 129 and scramble_b 135.
                int scramble_a = (0 + ((x & 0xFF00) >>> 8)) % 255;
                int scramble_b = (0 + scramble_a) % 255;
                
                scramble_a = (scramble_a + ((x & 0xFF0000) >>> 16)) % 255;
                scramble_b = (scramble_b + scramble_a) % 255;
                
                scramble_a = (scramble_a + (x & 0xFF)) % 255;
                scramble_b = (scramble_b + scramble_a) % 255;
                
                scramble_a = (scramble_a + ((x & 0xFF000000) >>> 24)) % 255;
                scramble_b = (scramble_b + scramble_a) % 255;
                
                scramble_a = (scramble_a + (b & 0xff)) % 255;
                scramble_b = (scramble_b + scramble_a) % 255;
                
                scramble_a = (scramble_a + SYN) % 255;
                scramble_b = (scramble_b + scramble_a) % 255;
                
                // The top byte of y must equal scramble_a, and the low byte must equal scramble_b.
                if (((y & 0xFF000000) >>> 24) != scramble_a) {
                    setError(WVStatus.TamperDetected, "serror (26)");
                }
                
                if ((y & 0xFF) != scramble_b) {
                    setError(WVStatus.TamperDetected, "serror (27)");
                }
                
            } catch (Exception e) {
                String msg = this.getClass().getName() + ", " + e.getMessage();
                // An exception thrown by the scrambler also counts as tampering.
                setError(WVStatus.TamperDetected, "serror (22): " + e.getMessage());
            }
            
            if (checkInterval < 159L) {
                checkInterval *= 2L;
            }
            
            callCount = 0;
        }
        
        // Restores position 0 and full capacity, because the previous call left the limit at the
        // decrypted length.
        buffer.rewind();
        buffer.limit(buffer.capacity());
        
        if (nread < 0) {
            return -1;
        }
        
        // nread is clamped to both buf and the buffer capacity; for example, a 100000-byte read
        // with a large enough buf is cut to 65536.
        if (nread > buf.length)
            nread = buf.length;
            
        if (nread > buffer.remaining()) 
            nread = buffer.remaining();
        
        buffer.put(buf, 0, nread);
        
        // Native returns the result code, the output byte count and an error text as strings.
        // Fewer than three entries means failure (-1), and a non-numeric entry makes parseInt
        // throw NumberFormatException to the caller.
        String[] decResult = decrypt(buffer, nread);
        
        if (decResult.length < 3)
            return -1;

        int result = Integer.parseInt(decResult[0]);
        nread = Integer.parseInt(decResult[1]);
        String decError = decResult[2];
        
        switch (result) {
            case 0:
                // falls through
            case 1:
                // A count outside 0 to capacity is logged and treated as zero decrypted bytes with
                // an empty buffer, so get never reads past the buffer.
                if (nread > buffer.capacity() || nread < 0) {
                    WvLog.error("decrypt error: " + nread + " (lhp:d)");
                    nread = 0;
                    buffer.rewind(); buffer.limit(0);
                } else {
                    // Limiting the buffer to the decrypted length makes get copy exactly those
                    // bytes into buf, starting at index 0.
                    buffer.rewind(); buffer.limit(nread);
                    
                    buffer.get(buf, 0, nread);
                }
                
                waitingForData = false;
                break;
            // 7 only sets waitingForData; buf keeps its input bytes and the native count is
            // returned.
            case 7:
                waitingForData = true;
                break;
            case 100:
                // Codes 100 and 102 to 104 pass on the native error text, while the other mapped
                // codes use fixed messages.
                setError(WVStatus.LicenseExpired, decError);
                break;
            case 2:
                setError(WVStatus.BadMedia, "Unsupported file format (lhp:d)");
                break;
            case 3:
                setError(WVStatus.BadMedia, "Unsupported data format (lhp:d)");
                break;
            case 4:
                setError(WVStatus.BadMedia, "Decode error (lhp:d)");
                break;
            case 5:
                setError(WVStatus.TamperDetected, "serror (23) (lhp:d)");
                break;
            case 8:
                setError(WVStatus.OutOfMemoryError, "Unable to reserve bytes (lhp:d)");
                break;
            case 9:
                setError(WVStatus.OutOfMemoryError, "Write error (lhp:d)");
                break;
            // 16 sets no error and copies no data.
            case 16:
                break;
            case 106:
                setError(WVStatus.AlreadyPlaying, "Another playback command has been requested");
                break;
            case 101:
                setError(WVStatus.ClockTamperDetected, "serror (24) (lhp:d)");
                break;
            case 102:
                // falls through
            case 103:
                // falls through
            case 104:
                setError(WVStatus.HeartbeatError, decError);
                break;
            default:
                // Unknown codes are only logged and do not stop the proxy.
                WvLog.error("decrypt returned error: " + result + " (lhp:d)");
                break;
        }
        return nread;
    }
    
    /**
     * Asks native for the size through a two-int array and caches the combined value. A result of
     * 0 is not kept, so the native call repeats on the next request.
     */
    protected final long getMediaSize() {
        if (mediaSize == 0) {
            int[] size = {0,0};
            JNI.getInstance().getMediaSize(getSessionId(), hashCode(), size);
            mediaSize = (((long)size[0]) << 32) + size[1] & 0xffffffffL; 
        }
        
        return mediaSize;
    }
    
    /**
     * Native works with int arrays, so each 64-bit bound is split into high and low 32-bit halves
     * and rebuilt afterwards from whatever native wrote back.
     */
    protected final void adjustRange(long[] range) {
        // send the C numbers we want, get back C numbers which we write back
        // to the range array.

        int[] halves = { 
                (int)(range[0] >> 32 & 0xffffffffL),
                (int)(range[0] & 0xffffffffL),
                (int)(range[1] >> 32 & 0xffffffffL),
                (int)(range[1] & 0xffffffffL)
        };
        
        JNI.getInstance().adjustRange(getSessionId(), hashCode(), halves);

        // Unsigned masks stop a low half with its top bit set from being sign-extended. For
        // example, 0x180000000 splits into 1 and 0x80000000, which is negative as an int, and
        // rejoins to the same value.
        range[0] = ((halves[0] & 0xffffffffL) << 32) + (halves[1] & 0xffffffffL);
        range[1] = ((halves[2] & 0xffffffffL) << 32) + (halves[3] & 0xffffffffL);
    }
    
    public final String getProxyUrl()
    {
        return proxyUrl;
    }
 
    @Override
    public final void onConnectionChanged(boolean isEncrypted) {
        this.encrypted = isEncrypted;
    }
    
    /**
     * Marks the proxy stopped, which makes isActive false, then dispatches a Stopped event with
     * the asset path and the encrypted flag.
     */
    public final void notifyStopped(WVStatus status, String statusMsg) {
        stopped = true;
            
        HashMap<String, Object> eventParams = new HashMap<String, Object>();
        eventParams.put("WVAssetPathKey", assetPath);
        eventParams.put("WVIsEncryptedKey", encrypted);
        dispatchEvent(WVEvent.Stopped, status, statusMsg, eventParams);
    }

    /**
     * Reads the start offset, and the end offset if there is one, from a "Range: bytes=" header in
     * the request text. The end replaces range[1] only when it lies strictly between the new start
     * and the current range[1], so range[1] must hold the upper limit on entry. With range {0,
     * 1000}, "bytes=100-499" gives {100, 499} and "bytes=100-" gives {100, 1000}. A missing header
     * returns false and leaves range untouched.
     */
    protected static boolean parseRange(String rangeString, long[] range) {
        int rIndex;
        if ((rIndex = rangeString.indexOf("Range: bytes=")) == -1) {
            return false;
        }
        rIndex += "Range: bytes=".length();
        int dashIndex = rangeString.indexOf('-', rIndex);
        int crIndex = rangeString.indexOf('\r', rIndex);
        if (dashIndex != -1) {
            range[0] = Long.parseLong(rangeString.substring(rIndex, dashIndex));
            if (dashIndex + 1 < crIndex) {
                long offset2End = Long.parseLong(rangeString.substring(dashIndex + 1, crIndex));
                
                if (range[0] < offset2End && offset2End < range[1]) {
                    range[1] = offset2End;
                }
            }
        } else {
            range[0] = Long.parseLong(rangeString.substring(rIndex, crIndex));
        }
        return true;
    }
    
    @Override
    protected final void onStart() {
        // finished is set here when the task starts; no other code in this class sets it.
        finished = true;
    }
	
	/**
	 * Scans both TCP tables and sorts each loopback row that touches the proxy port into a list by
	 * the tag bit parseProcLine sets. It then looks for a client-side port that equals a port seen
	 * on the proxy's side, which means both ends of one connection were found. Returns true on the
	 * first such pair.
	 */
	protected final boolean isMediaPlayerConnected() {
	    List<Integer> mediaServerPorts = new ArrayList<Integer>();
	    List<Integer> localRootPorts = new ArrayList<Integer>();
	    List<Integer> remoteRootPorts = new ArrayList<Integer>();
	    List<Integer> localAppPorts = new ArrayList<Integer>();
	    List<Integer> mediaServerAppPorts = new ArrayList<Integer>();
	    String[] tcpPaths = {
			 "/proc/net/tcp"
			,"/proc/net/tcp6"
	    };
	    
	    RandomAccessFile raf;
	    String line;
	    
	    // A missing or unreadable table is logged and skipped, so tcp6 is still read if tcp fails.
	    for (int i = 0; i < tcpPaths.length; i++) {
		    try {
		    	raf = new RandomAccessFile(tcpPaths[i], "r");
		    	line = raf.readLine();
		    	while (line != null) {    		
                    int port = parseProcLine(line);
                    if (port >= 0) {
                        // The tag bit gives the side and the owner of the row, and XOR removes it
                        // to leave the port number. For example, 0x0100C350 goes into
                        // localRootPorts as 0xC350 (50000).
                        switch (port & 0x7F000000) {
                            case 0x01000000:
                                localRootPorts.add(port ^ 0x01000000);break;
                            case 0x02000000:
                                mediaServerAppPorts.add(port ^ 0x02000000);break;
                            case 0x04000000:
                                remoteRootPorts.add(port ^ 0x04000000);break;
                            case 0x08000000:
                                mediaServerPorts.add(port ^ 0x08000000);break;
                            case 0x10000000:
                                localAppPorts.add(port ^ 0x10000000);break;
                            default:
                                break;
                        }
                    }
		    		line = raf.readLine();
		    	}
		    	raf.close();
		    } catch (FileNotFoundException e) {
				WvLog.error(this.getClass().getName() + ": " + e.getMessage());
			} catch (IOException e) {
				WvLog.error(this.getClass().getName() + ": " + e.getMessage());
			}
	    }
	    
	    // inspect the lists of ports for equality
	    for (Integer localPort : localRootPorts) {
	        // A client end tagged 0x01 matches a proxy end tagged 0x02 or 0x08.
	        for (Integer mediaServerPort : mediaServerAppPorts) {
                if (localPort != -1 && localPort.compareTo(mediaServerPort) == 0) {
                    return true;
                }
            }
            for (Integer mediaServerPort : mediaServerPorts) {
                if (localPort != -1 && localPort.compareTo(mediaServerPort) == 0) {
                    return true;
                }
            }
	    }
        // A client end tagged 0x04 (owned by uid 0) matches only a proxy end tagged 0x02.
        for (Integer mediaServerPort : mediaServerAppPorts) {
            for (Integer localPort : remoteRootPorts) {
                if (mediaServerPort != -1 && mediaServerPort.compareTo(localPort) == 0) {
                    return true;
                }
            }
        }
        // A client end owned by this app's uid (0x10) counts only when paired with a proxy end
        // tagged 0x02.
        for (Integer localPort : localAppPorts) {
            for (Integer mediaServerPort : mediaServerAppPorts) {
                if (localPort != -1 && localPort.compareTo(mediaServerPort) == 0) {
                    return true;
                }
            }
        }
	    return false;
	}
	
    /**
     * Splitting on commas, colons and whitespace turns a table row into an empty index 0 (from the
     * leading spaces), then index 1 for the slot, 2 and 3 for the local address and port, 4 and 5
     * for the remote address and port, and 12 for the owner uid. The result is -1, or the peer
     * port with one tag bit set.
     */
    private int parseProcLine(String line) {
        Pattern sepPattern = Pattern.compile("[,:\\s\\t]+");
        String parts[] = sepPattern.split(line);
        int result = -1;
        
        String local_addr = parts[2];
        String local_port = parts[3];
        String remote_addr = parts[4];
        String remote_port = parts[5];
        String proc_user_id = parts[12];
        
        if ((local_addr.compareToIgnoreCase(LocalHostProxy.ipv6Addr) == 0 || local_addr.compareToIgnoreCase(LocalHostProxy.ipv4Addr) == 0) &&
            (remote_addr.compareToIgnoreCase(LocalHostProxy.ipv6Addr) == 0 || remote_addr.compareToIgnoreCase(LocalHostProxy.ipv4Addr) == 0)) {
            String mediaServerProcessId = Integer.toString(1013);
            String rootProcessId = Integer.toString(0);
            String myProcessId = Integer.toString(Process.myUid());
            // Ports in the tables are written in hex, so the proxy port is turned into hex text
            // and compared without regard to case.
            String myPort = Integer.toHexString(serverSocket.getLocalPort());
            
            // A port that is not valid hex leaves the result at -1.
            try {
                // A remote port equal to the proxy port marks the client end of a connection. Its
                // local port is tagged 0x01 for the mediaServerProcessId value, 0x04 for uid 0 and
                // 0x10 for this app's uid.
                if (remote_port.compareToIgnoreCase(myPort) == 0) {
                    if (proc_user_id.compareToIgnoreCase(mediaServerProcessId) == 0) {
                        result = Integer.parseInt(local_port, 16) | 0x01000000;
                    } else if (proc_user_id.compareToIgnoreCase(rootProcessId) == 0) {
                        result = Integer.parseInt(local_port, 16) | 0x04000000;
                    } else if (proc_user_id.compareToIgnoreCase(myProcessId) == 0) {
                        result = Integer.parseInt(local_port, 16) | 0x10000000;
                    }
                } else if (local_port.compareToIgnoreCase(myPort) == 0) {
                    if (proc_user_id.compareToIgnoreCase(myProcessId) == 0) {
                        result = Integer.parseInt(remote_port, 16) | 0x02000000;
                    } else if (proc_user_id.compareToIgnoreCase(rootProcessId) == 0) {
                        result = Integer.parseInt(remote_port, 16) | 0x08000000;
                    }
                }
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }
	
    /**
     * Stops the proxy and records the error. A later call overwrites status and errorMessage, and
     * only AlreadyPlaying also clears canPlay.
     */
    public void setError(WVStatus errStatus, String errString) {
        stopped = true;
        failed = true;
        if (errStatus == WVStatus.AlreadyPlaying) {
            canPlay = false;
        }
        playing = false;
        status = errStatus;
        errorMessage = errString;
    }
    
    public final boolean isActive() {
        return !(stopped || paused || elapsed > 10000L);
    }

    @Override
    protected final WVEvent eventFor(Command command, WVStatus status) {
        return status == WVStatus.OK ? WVEvent.Playing : WVEvent.PlayFailed;
    }
}
