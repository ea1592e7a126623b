/*
 * Performs the blocking HTTP or HTTPS POST for one DrmHttpRequest on its own thread and reports
 * the outcome back through JNI with exactly one call per request. That call is handleHttpError on
 * a connect failure, a non-2xx status, an I/O error or an empty reply; otherwise it is
 * handleHttpResponse with the last line of the reply. The thread reads url, postData and requestId
 * straight from the requester's package-private fields, so those must be set before start.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

final class DrmHttpRequestThread extends Thread {
    private DrmHttpRequest requester;

    DrmHttpRequestThread(DrmHttpRequest requester) {
        super();
        this.requester = requester;
    }

    @Override
    public final void run() {
        InetSocketAddress remoteSocketAddress;
        // getPort returns -1 when the URL names no port, so the scheme's default port is used
        // instead.
        int serverPort = this.requester.url.getPort();
        if(serverPort == -1) {
            serverPort = this.requester.url.getDefaultPort();
        }

        String requestString;
        SSLSocketFactory sslSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
        Socket serverSocket = new Socket();

        try {
            // HTTPS sockets connect inside createSocket with no explicit timeout; plain HTTP uses
            // connect with a 5000 ms limit.
            if(this.requester.url.getProtocol().equalsIgnoreCase("https")) {
                serverSocket = sslSocketFactory.createSocket(this.requester.url.getHost(),
                                                             serverPort);
            } else {
                remoteSocketAddress = new InetSocketAddress(this.requester.url.getHost(),
                                                            serverPort);
                serverSocket.connect(remoteSocketAddress, 5000);
            }
        } catch(IOException e) {
            if(this.requester.url.getProtocol().equalsIgnoreCase("https")) {
                requestString = "HTTPS setup failed: " + e.toString() + " (hr:r)";
            } else {
                requestString = "HTTP setup failed: " + e.toString() + " (hr:r)";
            }

            JNI.getInstance().handleHttpError(WVStatus.CantConnectToDrmServer.ordinal(),
                                             this.requester.requestId, requestString);
            return;
        }

        String responseString = null;

        try {
            BufferedWriter serverWriter = new BufferedWriter(new OutputStreamWriter(serverSocket.getOutputStream(), "UTF8"), 2048);

            // Content-Length is the char count of postData, so it matches the bytes written as
            // UTF-8 only when postData is ASCII.
            requestString = "POST " + this.requester.url.getFile() + " HTTP/1.0\r\n"
                + "Content-Length: " + this.requester.postData.length() + "\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\n"
                + "Host: " + this.requester.url.getHost() + "\r\n"
                + "\r\n";

            serverWriter.write(requestString);
            serverWriter.flush(); // send complete header now
            serverWriter.write(this.requester.postData);
            serverWriter.flush(); // now the post data...

            BufferedReader serverReader = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()), 2048);

            String line = serverReader.readLine();
            if(line != null) {
                responseString = line;
                // Accepts status lines such as "HTTP/1.1 200 OK" or "HTTP/1.0 204"; any other
                // code, for example 302 or 404, is reported as LicenseDenied and ends the request.
                boolean serverResponseOK = line.matches("HTTP/1.[0-9][ \t]*20[0-9].*");
                if(!serverResponseOK) {
                    requestString = "HTTP Error response from DRM server: " + line + " (hr:r)";
                    JNI.getInstance().handleHttpError(WVStatus.LicenseDenied.ordinal(),
                                                     this.requester.requestId, requestString);
                    serverReader.close();
                    serverWriter.close();
                    return;
                }

                // keep only the last line of the response
                while((line = serverReader.readLine()) != null) {
                    responseString = line;
                }
            }

            serverReader.close();
            serverWriter.close();
        } catch(IOException e) {
            String errorMessage = "HTTPS server request/response failed: (" + e.getMessage() + "), (hr:r)";
            JNI.getInstance().handleHttpError(WVStatus.CantConnectToDrmServer.ordinal(),
                                             this.requester.requestId,
                                             errorMessage);
            return;
        }

        try {
            serverSocket.close();
        } catch(IOException e) {
        }

        // responseString is still the status line when no further lines arrive, so this branch
        // fires only when the stream closed before any line was read or the final line read was
        // blank.
        if ((responseString == null) 
           || (responseString.compareTo("") == 0)) {
            JNI.getInstance().handleHttpError(WVStatus.LicenseDenied.ordinal(),
                                             this.requester.requestId, 
                                             "Empty response from DRM server (hr:r)");
        } else {
            JNI.getInstance().handleHttpResponse(this.requester.requestId, 
                                          responseString);
        }
    }
}
