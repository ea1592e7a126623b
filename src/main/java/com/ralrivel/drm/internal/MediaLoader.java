package com.ralrivel.drm.internal;

import android.net.Uri;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Reads the start of a media asset, either over HTTP or from a file, and
 * requests the license for it.
 */
public abstract class MediaLoader extends NativeTask {
    /**
     * Set once beginCommand succeeds in fetchContent or refreshLicense, and never cleared here.
     */
    private boolean licenseRequested = false;
    
    public MediaLoader(Session session) {
        super(session);
    }
    
    protected final boolean isLicenseRequested() {
        return licenseRequested;
    }
    
    /**
     * data receives the raw bytes, including any HTTP header. resp is the direct buffer handed to
     * native decrypt and holds only body or file bytes. Both are 5120 bytes.
     */
    protected final void fetchContent(String assetPath, String baseUrl)
    {
        byte[] data = new byte[5120];
        ByteBuffer resp = ByteBuffer.allocateDirect(5120);
        Socket sock = null;
        int nread = 0;
        
        // The network check runs before the path is examined, so a local file path also fails when
        // the network is reported unavailable.
        if (!isNetworkAvailable()) {
            dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.CantConnectToDrmServer, "Network inaccessible (rt:rl)", getEventParams());
            return;
        }
        
        String url = assetPath;
        
        // The loop ends only when a response without a redirect has put body bytes into resp; each
        // redirect opens a new socket to the new url.
        if (url.startsWith("http://")) {
            
            while (true) {
                // A url returned in the response header restarts the request with that url.
                boolean headerSeen = false;
                
                Uri uri = Uri.parse(url);
                
                int port = uri.getPort();
                
                // Uri.getPort returns -1 when the url has no port, so 80 is used.
                if (port == -1)
                    port = 80;
                
                try {
                    sock = new Socket(uri.getHost(), port);
                } catch (UnknownHostException e) {
                    dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.CantConnectToMediaServer, "Unknown host: " + e.getMessage() + ", " + url + " (rt:rl)", getEventParams());
                    return;
                } catch (IOException e) {
                    dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.CantConnectToMediaServer, "new socket IOException: " + e.getMessage() + ", " + url + " (rt:rl)", getEventParams());
                    return;
                }
                
                String requestStr = "GET " + uri.getEncodedPath();
                if (uri.getEncodedQuery() != null) {
                    requestStr += "?" + uri.getEncodedQuery();
                }
                // Asks only for bytes 0 to 4096, which covers the 3072 bytes the read loop waits
                // for.
                requestStr += " HTTP/1.1\r\nHost: " + uri.getHost() + "\r\nRange: bytes=0-" + 4096 + "\r\n\r\n";
                
                OutputStream os = null;
                InputStream is = null;
                int waited_ms;
                
                try {
                    os = sock.getOutputStream();
                    os.write(requestStr.getBytes());
                    
                    nread = 0;
                    waited_ms = 0;
                } catch (IOException e) {
                    try { sock.close(); } catch (IOException e2) { };
                    dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.LostConnection, "IOException while writing to media server: " + e.getMessage() + ", " + url + " (rt:rl)", getEventParams());
                    return;
                }
                
                try {
                    is = sock.getInputStream();
                } catch (IOException e) {
                    try { os.close(); } catch (IOException e2) { };
                    dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.LostConnection, "IOException while retrieving input stream: " + e.getMessage() + ", " + url + " (rt:rl)", getEventParams());
                    return;
                }
                
                // Polling available keeps read from blocking. Each read fills at most the space
                // left in data, and the loop ends once 3072 bytes have arrived.
                while (nread < 3072) {
                    try {
                        if (is.available() > 0) {
                            nread += is.read(data, nread, data.length - nread);
                        }
                    } catch (IOException e) {
                        try {
                            os.close();
                            is.close();
                        } catch (IOException e2) { };
                        dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.LostConnection, "IOException while retrieving data: " + e.getMessage() + ", " + url + " (rt:rl)", getEventParams());
                        return;
                    }
                    
                    // Once the HTTP header is complete, check it for a url to follow.
                    int headerSize;
                    String location;
                    if (nread > 0 && (headerSize = RemoteMediaServer.findHeaderEnd(data, nread)) > 0
                            && (location = RemoteMediaServer.parseRedirectLocation(new String(data, 0, headerSize))) != null) {
                        // The redirect resets nread and leaves the read loop with headerSeen true,
                        // so the outer loop reconnects instead of using this response.
                        url = location;
                        headerSeen = true;
                        nread = 0;
                        break;
                    }
                    
                    // Poll every 10 ms and give up after 10 seconds.
                    try {
                        sleep(10); 
                        waited_ms += 10;
                    } catch (InterruptedException e) { }
                    
                    if (waited_ms > 10000)  {
                        try { os.close(); is.close(); } catch (IOException e) { };
                        dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.LostConnection, "Media server taking too long to respond: " + url + " (rt:rl)", getEventParams());
                        return;
                    }
                }
                
                try { os.close(); is.close(); } catch (IOException e) { };

                // Without a redirect the header is stripped, and nread becomes the body length.
                // For example, a 400-byte header within 3500 read bytes leaves 3100 body bytes,
                // copied into resp from offset 400 of data.
                if (!headerSeen) {
                    int headerSize = RemoteMediaServer.findHeaderEnd(data, nread);
                    
                    nread -= headerSize;
                    
                    if (headerSize <= 0) {
                        dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, "No content " + headerSize + "-" + nread + " (rt:rl1)", getEventParams());
                        return;
                    }
                    if (nread <= 0) {
                        dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, "No content " + nread + " (rt:rl1)", getEventParams());
                        return;
                    }
                    // Clamping keeps the copy within both data and resp.
                    if (nread > data.length -  headerSize)
                        nread = data.length - headerSize;
                    if (nread > resp.remaining()) 
                        nread = resp.remaining();
                    try {
                        resp.put(data, headerSize, nread);
                        // This break leaves the redirect loop with the body already in resp.
                        break;
                    } catch (IndexOutOfBoundsException e) {
                        dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, "Index out of bounds " + headerSize + "-" + nread + " (rt:rl1)", getEventParams());
                        return;
                    }
                }
            }
        } else {
            if (!url.startsWith("file://")) {
                // A relative path is joined to baseUrl with one slash added when neither side
                // supplies it. Base /sdcard and a.wvm give /sdcard/a.wvm, and an empty base with
                // a.wvm gives /a.wvm.
                if ((baseUrl.length() != 0 && baseUrl.charAt(baseUrl.length()-1) == '/') || url.charAt(0) == '/') {
                    url = baseUrl + url;
                } else {
                    url = baseUrl + '/' + url;
                }
            }
            RandomAccessFile file = null;
            try {
                if (url.startsWith("file://")) {
                    url = url.substring("file://".length());
                }
                file = new RandomAccessFile(url, "r");
                // A single read takes at most 5120 bytes from the start of the file; an empty file
                // gives -1, which is reported as no data.
                nread = file.read(data);
                file.close();
            } catch (FileNotFoundException e) {
                dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.FileNotPresent, "File " + url + " not found, " + e.getMessage() + " (rt:rl)", getEventParams());
                return;
            } catch (IOException e) {
                try { file.close(); } catch (IOException e2) { };
                dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.FileNotPresent, "IOException (" + e.getMessage() + ") during file " + url + " read (rt:rl)", getEventParams());
                return;
            }
            if (nread <= 0) {
                dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, "No data present in file " + url + ", " + nread + " (rt:rl)", getEventParams());
                return;
            } else {
                if (nread > data.length)
                    nread = data.length;
                    
                if (nread > resp.remaining()) 
                    nread = resp.remaining();
                
                try {
                    resp.put(data, 0, nread);
                } catch (IndexOutOfBoundsException e) {
                    dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, "Index ouf of bounds in file " + url + ", " + nread + " (rt:rl)", getEventParams());
                    return;
                }
            }
        }
        
        // The command begins only after content was read, and it uses the final url after any
        // redirects or path joining.
        WVStatus status = beginCommand(url, Command.RequestLicense);
        
        if (status != WVStatus.OK) {
            dispatchEvent(WVEvent.LicenseRequestFailed, status, getLastMessage(), getEventParams());
            return;
        }
        
        licenseRequested = true;
        
        // decrypt the fetched data
        String[] decStr = decrypt(resp, nread);
        
        // Native returns the result code, the byte count and an error text as strings, and fewer
        // than three entries is a failure.
        if (decStr.length < 3) {
            dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, "Decrypt call Error (rt:rl)", getEventParams());
            return;
        }

        int parseResult = Integer.parseInt(decStr[0]);
        int bytes = Integer.parseInt(decStr[1]);
        String errStr = decStr[2];
    
        // Only result 0 continues. Result 1 is reported as unencrypted content, and any other
        // result is reported as a decryption error with the native text.
        switch (parseResult) {
            case 0:
                break;
            case 1:
                dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, "Content is not encrypted", getEventParams());
            return;
            default:
                String msg = "Decryption Error: " + parseResult + ": " + errStr + " (rt:rl)";
                dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, msg, getEventParams());
                return;
        }
        
        // Result 0 with a negative byte count is still a failure.
        if (bytes < 0) {
            String msg = "Decryption Error: " + parseResult + ": " + errStr + " (rt:rl)";
            dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.BadMedia, msg, getEventParams());
            return;
        }
    }
    
    /**
     * Requests the license for assetPath, then has the native session refresh the license of the
     * asset's system, asset and key ids.
     */
    protected final void refreshLicense(
            String assetPath,
            long systemId,
            long assetId,
            long keyId)
    {
        if (!isNetworkAvailable()) {
            dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.CantConnectToDrmServer, "Network inaccessible", getEventParams());
            return;
        }

        WVStatus status = beginCommand(assetPath, Command.RequestLicense);
        
        if (status != WVStatus.OK) {
            dispatchEvent(WVEvent.LicenseRequestFailed, status, getLastMessage(), getEventParams());
            return;
        }
        
        // licenseRequested is set as soon as the command begins, even if the refresh below fails.
        licenseRequested = true;
        
        // Refresh the license of the ids
        status = WVStatus.fromCode(JNI.getInstance().refreshLicense(getSessionId(), hashCode(), systemId, assetId, keyId));
        
        if (status != WVStatus.OK) {
            dispatchEvent(WVEvent.LicenseRequestFailed, status, "License refresh failed (rlt:rl)", getEventParams());
            return;
        }
    }
    
    /**
     * Supplies the parameter map attached to every LicenseRequestFailed event this class
     * dispatches.
     */
    protected abstract HashMap<String, Object> getEventParams();
}
