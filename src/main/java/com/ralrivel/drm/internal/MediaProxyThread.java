/*
 * Proxies one media playback session. It connects to the remote media server named by proxy.uri,
 * accepts the media player on the proxy's listening socket, forwards the player's requests after
 * rewriteClientRequest, and returns the server's responses after decryptData and
 * rewriteServerResponse. Control and state are shared with the RemoteMediaServer through its
 * fields (playing, paused, finished, waitingForData, knownLength, uri and failed), which the inner
 * loop polls on every pass. The outer loop sets up a fresh server and player connection each time
 * until playing is cleared. It then ends the Play command, reports any stored failure through
 * notifyStopped and unregisters the task.
 */
package com.ralrivel.drm.internal;

import android.net.Uri;

import com.ralrivel.drmapi.android.WVStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

// Relays the media player's HTTP requests to the remote media server and streams the
// decrypted media data back to the player.
final class MediaProxyThread extends Thread {
    private RemoteMediaServer proxy;
    private BaseTask task;

    MediaProxyThread(RemoteMediaServer proxy, BaseTask task) {
        super();
        this.proxy = proxy;
        this.task = task;
    }

    @Override
    public final void run() {
        int serverTimeoutCounter = 0;
        WVStatus status;

        // playing is the condition of both loops below, so the thread runs until it is cleared.
        this.proxy.playing = true;

        byte[] initDataFragment = null;
        boolean playerConnected = false;
        int serverIdleTime = 0;

        // The task stays registered for the whole run and is removed only as the last step, after
        // the Play command has ended.
        TaskRegistry.getInstance().addTask(this.task);

        // A failed beginCommand is recorded through setError, but run does not return here.
        status = this.proxy.beginCommand(this.proxy.assetPath, Command.Play);
        if(status != WVStatus.OK) {
            this.proxy.setError(status, this.proxy.getLastMessage());
        }

        while(this.proxy.playing) {
            // Per-connection state is reset before each new connection, so byte counts and range
            // handling start fresh.
            this.proxy.waitingForData = false;
            this.proxy.finished = false;
            this.proxy.knownLength = 0L;
            this.proxy.resetRangeStart();

            boolean requestReceived = false;
            int partialTimeoutCounter = 0;
            Socket mediaSocket = null;
            Socket serverSocket = null;

            try {
                String logMsg;

                serverSocket = new Socket();
                // Falls back to port 80 for any scheme when the URI gives no port.
                int serverPort = this.proxy.uri.getPort();
                if(serverPort == -1) {
                    serverPort = 80;
                }

                InetSocketAddress socketAddr = new InetSocketAddress(this.proxy.uri.getHost(), 
                                                                     serverPort);

                // The server is connected before the player is accepted, with a 5000 ms limit; a
                // timeout here is caught by the SocketTimeoutException handler below.
                serverSocket.connect(socketAddr, 5000);

                // accept blocks until the player connects; a timeout on the listening socket
                // surfaces as SocketTimeoutException.
                mediaSocket = this.proxy.serverSocket.accept();

                InputStream playerIs = mediaSocket.getInputStream();
                OutputStream playerOs = mediaSocket.getOutputStream();
                InputStream serverIs = serverSocket.getInputStream();
                OutputStream serverOs = serverSocket.getOutputStream();

                // Once a player has connected, later accepts on the listening socket wait without
                // a time limit.
                this.proxy.serverSocket.setSoTimeout(0);

                long[] range = new long[2];

                byte[] responseData;

                // This one 64 KiB buffer serves in turn as the player read buffer, the server read
                // buffer and the decrypt buffer, so each phase must be done with it before the
                // next one overwrites it.
                responseData = new byte[65536];

                this.proxy.paused = false;
                // playerConnected is never reset during run, so the initial connection timeout
                // error can only fire before the first player connects.
                playerConnected = true;

                this.proxy.elapsed = 0L;
                // tamperCheck counts the checks in which isMediaPlayerConnected reported false;
                // once the count exceeds 5, each further failed check calls setError with
                // TamperDetected.
                int tamperCheck = 0;

                boolean isMediaPlayerConnected = this.proxy.isMediaPlayerConnected();
                if(!isMediaPlayerConnected) {
                    ++tamperCheck;
                }
                
                // On a reconnection, the first body fragment kept from an earlier connection goes
                // through decryptData again as a clone, so the stored copy is never altered.
                if (initDataFragment != null) {
                    this.proxy.decryptData(initDataFragment.clone(), initDataFragment.length);
                }

                int bytesToProcess;
                boolean processingBuffer;
                
                bytesToProcess = 0;
                processingBuffer = false;
                byte[] requestBuffer = null;

                while(this.proxy.playing) {

                    if (!isMediaPlayerConnected) {
                        isMediaPlayerConnected = this.proxy.isMediaPlayerConnected();
                        if(!isMediaPlayerConnected && tamperCheck++ > 5) {
                            this.proxy.setError(WVStatus.TamperDetected, "serror (32)");
                        }
                    }

                    // read a new player request, or replay the last one after a redirection
                    if(playerIs.available() > 0 || processingBuffer) {
                        if(playerIs.available() > 0) {
                            bytesToProcess = playerIs.read(responseData);
                        } else {
                            // Replays the request that was saved when it was last forwarded
                            // upstream.
                            bytesToProcess = requestBuffer.length;
                            System.arraycopy(requestBuffer, 0, responseData, 0, bytesToProcess);
                        }

                        if(bytesToProcess == -1) {
                            break;
                        }

                        // rewriteClientRequest fills range and returns the request to send
                        // upstream. On null, nothing is forwarded and processingBuffer keeps its
                        // value, so a pending replay is tried again on the next pass.
                        String serverRequest = this.proxy.rewriteClientRequest(responseData, 
                                                                         bytesToProcess, 
                                                                         range);

                        requestReceived = true;

                        if (serverRequest != null) {
                            requestBuffer = new byte[bytesToProcess];
                            System.arraycopy(responseData, 0, requestBuffer, 0, bytesToProcess);

                            byte[] request = serverRequest.getBytes();
                            serverOs.write(request);

                            processingBuffer = false;
                        }
                    }

                    // Fifty passes without a player request is between about 0.5 s and 10 s,
                    // depending on which sleep is chosen below. The IOException is swallowed by
                    // the outer handler, which closes both sockets and waits for the next player
                    // connection.
                    if(!requestReceived && ++partialTimeoutCounter > 50) {
                        throw new IOException("mediaserver HTTP request timeout");
                    }

                    // While waitingForData is set, no server bytes are read.
                    if(!this.proxy.waitingForData) {
                        if (serverIs.available() > 0) {
                            serverIdleTime = 0;
                            int nBytesRead = serverIs.read(responseData);

                            if (nBytesRead > 0) {
                                // A positive headerEnd is treated as the length of a response
                                // header at the start of this read.
                                int headerEnd = RemoteMediaServer.findHeaderEnd(responseData, 
                                                                                nBytesRead);

                                if (headerEnd > 0) {
                                    int redirectPort;
                                    
                                    String redirectLocation = RemoteMediaServer.parseRedirectLocation(new String(responseData, 0, headerEnd));
                                    
                                    if (redirectLocation != null) {
                                        // drop this response and resend the request to the new location
                                        nBytesRead = 0;
                                        headerEnd = 0;
                                        // processingBuffer makes the next pass replay the saved
                                        // request to the new server, and zeroing both counts keeps
                                        // the redirect response from reaching the player.
                                        processingBuffer = true;

                                        serverIs.close();
                                        serverOs.close();
                                        try {
                                            serverSocket.close();
                                        } catch (IOException e) {}

                                        serverSocket = new Socket();

                                        // proxy.uri is replaced, so later connections set up by
                                        // the outer loop also go to the redirected host.
                                        this.proxy.uri = Uri.parse(redirectLocation);

                                        String serverName = this.proxy.uri.getHost();
                                        redirectPort = this.proxy.uri.getPort();

                                        if (serverName == null) {
                                            logMsg = "Invalid redirection: " + redirectLocation;
                                            this.proxy.setError(WVStatus.CantConnectToMediaServer, logMsg);
                                            break;
                                        }

                                        if (redirectPort == -1) {
                                            redirectPort = 80;
                                        }

                                        InetSocketAddress sockAddr = new InetSocketAddress(serverName,
                                                                                           redirectPort);

                                        serverSocket.connect(sockAddr, 5000);
                                        serverIs = serverSocket.getInputStream();
                                        serverOs = serverSocket.getOutputStream();
                                    }
                                }

                                // split the response header from the body
                                String responseHeader = null;

                                int rBody;

                                if (headerEnd > 0) {
                                    responseHeader = new String(responseData, 0, headerEnd);
                                    rBody = nBytesRead - headerEnd;

                                    // Moves the body to the start of the buffer; for example, a
                                    // 1000-byte read with a 300-byte header leaves 700 body bytes
                                    // at offsets 0-699.
                                    System.arraycopy(responseData, headerEnd, responseData, 0, rBody);
                                } else {
                                  rBody = nBytesRead;
                                  
                                }

                                if (rBody > 0) {
                                    if (initDataFragment == null) {
                                        // Only the first body fragment of the run is kept, and it
                                        // is copied before decryptData receives the buffer; it is
                                        // decrypted again at each reconnection.
                                        initDataFragment = Arrays.copyOf(responseData, rBody);
                                    }

                                    // Only as many bytes as decryptData returns are forwarded to
                                    // the player.
                                    rBody = this.proxy.decryptData(responseData, rBody);
                                }

                                if (responseHeader != null) {
                                    responseHeader = this.proxy.rewriteServerResponse(responseHeader, range);
                                    if(responseHeader != null) {
                                        byte[] response = responseHeader.getBytes();
                                        playerOs.write(response, 0, responseHeader.length());

                                        // knownLength restarts at rangeStart so it tracks the
                                        // absolute media offset; for example, a response starting
                                        // at 5000 followed by 700 body bytes gives 5700.
                                        this.proxy.knownLength = this.proxy.rangeStart;
                                    }
                                }

                                if (rBody > 0) {
                                    playerOs.write(responseData, 0, rBody);
                                    this.proxy.knownLength += rBody;
                                }
                            }

                        } else {
                            long remainingBytesTotal;
                            boolean shouldBail;
                            
                            // getMediaSize takes precedence; contentLength is used only when it
                            // reports 0.
                            remainingBytesTotal = this.proxy.getMediaSize();
                            if(remainingBytesTotal == 0L) {
                                remainingBytesTotal = this.proxy.contentLength;
                            }

                            // everything has been forwarded: close the streams
                            shouldBail = remainingBytesTotal > 0L 
                                         && this.proxy.knownLength >= remainingBytesTotal;
                            
                            if (shouldBail) {
                                playerIs.close();
                                playerOs.close();
                                serverIs.close();
                                serverOs.close();

                                // Later calls on the closed streams throw IOException, which ends
                                // this connection through the outer handler.
                                this.proxy.paused = true;
                            }

                            // Adds 10 ms per idle poll whatever sleep is actually taken, so the
                            // 20000 limit means 2000 idle passes.
                            serverIdleTime = serverIdleTime + 10;
                            if(serverIdleTime > 20000) {
                                this.proxy.setError(WVStatus.LostConnection, 
                                                                 "Media server connection timeout");
                            }
                        }
                    } else {

                        // still receiving license 

                        if(this.proxy.finished) {
                            int decryptedSize = this.proxy.decryptData(responseData, 0);

                            if (decryptedSize > 0) {
                                playerOs.write(responseData, 0, decryptedSize);
                            }
                        }
                    }

                    // poll slowly until the key arrives or 200 slow rounds have passed
                    try {
                        // serverTimeoutCounter is never reset and is incremented only while
                        // finished is false. So only the first 199 such passes of the whole run
                        // sleep 200 ms, and every other pass sleeps 10 ms.
                        if(!this.proxy.finished && ++serverTimeoutCounter < 200) {
                            sleep(200L);
                        } else {
                            sleep(10L);
                        }
                    } catch(InterruptedException e) {}

                }

                playerIs.close();
                playerOs.close();
                serverIs.close();
                serverOs.close();
            } catch(SocketTimeoutException e1) {
                // elapsed grows by 5000 ms per timeout; once a player has connected, a timeout is
                // otherwise ignored and the outer loop connects again.
                this.proxy.elapsed = this.proxy.elapsed + 5000L;
                if(!playerConnected) {
                    this.proxy.setError(WVStatus.LostConnection, "Mediaplayer initial connection timeout");
                }
            } catch(ConnectException e) {
                this.proxy.setError(WVStatus.CantConnectToMediaServer, "Media server refused the connection: " + e.getMessage());
            } catch(IOException e) {
            }

            // Both sockets are closed on every path out of the try, including the redirect break
            // and swallowed errors.
            if(mediaSocket != null) {
                try {
                    mediaSocket.close();
                } catch(IOException e) {
                }
            }

            if(serverSocket != null) {
                try {
                    serverSocket.close();
                } catch(IOException e) {
                }
            }
        }

        // endCommand is paired with the earlier beginCommand only when canPlay is set.
        if(this.proxy.canPlay) {
            this.proxy.endCommand(this.proxy.assetPath, Command.Play);
        }

        if(this.proxy.failed) {
            // failed is cleared before notifyStopped, so a stored error is reported only once.
            this.proxy.failed = false;
            this.proxy.notifyStopped(this.proxy.status, this.proxy.errorMessage);
        }

        TaskRegistry.getInstance().removeTask(this.task);
    }
}
