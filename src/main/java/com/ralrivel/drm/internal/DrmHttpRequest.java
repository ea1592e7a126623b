/*
 * Holds one outgoing DRM server request (its id, parsed URL and form body) and, when the URL
 * parses, at once hands it to a DrmHttpRequestThread that runs the exchange in the background. A
 * malformed URL is reported through JNI.handleHttpError with the request id, and no thread starts.
 * Also supplies a random alphanumeric string generator.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.net.MalformedURLException;
import java.net.URL;

public final class DrmHttpRequest {
    int requestId;

    URL url;
    String postData;
    private Thread requestThread;

    public DrmHttpRequest(int requestId, String url, String postData) {
        this.requestId = requestId;
        this.postData = postData;

        try {
            this.url = new URL(url);
        } catch(MalformedURLException e) {
            JNI.getInstance().handleHttpError(WVStatus.CantConnectToDrmServer.ordinal(),
                                             this.requestId, "Malformed URL (hr:hr)");
            return;
        }

        this.requestThread = new DrmHttpRequestThread(this);
        this.requestThread.start();
    }

    public DrmHttpRequest() {
    }

    public static String randomAlphaNumeric(int size) {
        byte[] alphaNumBytes = new byte[size];

        for (int i = 0; i < size; i++) {
            // Math.random() * 62 is below 62, so the cast gives 0..61: 0-25 become lowercase,
            // 26-51 uppercase and 52-61 digits; for example, 30 becomes 30 - 26 + 65 = 69, which
            // is 'E'.
            byte rndByte = (byte) (Math.random() * 62D);

            if(rndByte < 26) {
                rndByte = (byte)(rndByte + 97);
            } else if(rndByte < 52) {
                rndByte = (byte)((rndByte - 26) + 65);
            } else {
                rndByte = (byte)((rndByte - 52) + 48);
            }

            alphaNumBytes[i] = rndByte;
        }

        return new String(alphaNumBytes);
    }
}
