/*
 * Checks package-internal helpers directly, without running playback: the id tables of Command and
 * WVStatus, LocalHostProxy's Range parsing, and RemoteMediaServer's response parsing and request
 * rewriting.
 */
package com.ralrivel.drm.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralrivel.drmapi.android.WVStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;

/** The codes, range and HTTP rules that playback and the native calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    @Test
    public void nativeCodesMapToCommandsAndStatuses() {
        // Every command except Unknown must round-trip through its ordinal; Unknown is what
        // unmatched ids such as 17 and -1 map to.
        for (Command command : Command.values()) {
            if (command != Command.Unknown) {
                assertEquals(command, Command.fromId(command.ordinal()));
            }
        }
        assertEquals(Command.Unknown, Command.fromId(17));
        assertEquals(Command.Unknown, Command.fromId(-1));
        assertEquals(WVStatus.LicenseDenied, WVStatus.fromCode(WVStatus.LicenseDenied.ordinal()));
        // values().length is one past the last valid code, so it is the smallest code that is too
        // high.
        assertEquals(WVStatus.SystemCallError, WVStatus.fromCode(WVStatus.values().length));
        assertEquals(WVStatus.SystemCallError, WVStatus.fromCode(-1));
    }

    @Test
    public void parseRangeKeepsTheEndOnlyInsideTheCurrentRange() {
        long[] range = { 0, 1000 };
        // A request without a Range header returns false and leaves the array untouched, so the
        // caller keeps the whole range.
        assertFalse(LocalHostProxy.parseRange("GET / HTTP/1.1\r\n\r\n", range));
        assertArrayEquals(new long[] { 0, 1000 }, range);
        assertTrue(LocalHostProxy.parseRange("Range: bytes=100-499\r\n", range));
        assertArrayEquals(new long[] { 100, 499 }, range);
        // The end is reset to 1000, so the open-ended and oversized requests below are measured
        // against a 1000-byte range.
        range[1] = 1000;
        LocalHostProxy.parseRange("Range: bytes=200-\r\n", range);
        assertArrayEquals(new long[] { 200, 1000 }, range);
        // 5000 lies beyond the current end of 1000, so only the start moves and the end stays at
        // 1000.
        LocalHostProxy.parseRange("Range: bytes=300-5000\r\n", range);
        assertArrayEquals(new long[] { 300, 1000 }, range);
    }

    @Test
    public void redirectLocationIsReadOnlyFrom30xResponses() {
        assertEquals("http://127.0.0.1:80/a.mp4",
                RemoteMediaServer.parseRedirectLocation("HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1:80/a.mp4\r\n\r\n"));
        // There is no trailing CRLF and there are two spaces after the colon; the value is still
        // found and trimmed.
        assertEquals("http://h/b", RemoteMediaServer.parseRedirectLocation("HTTP/1.0 301 Moved\r\nLocation:  http://h/b"));
        // A Location header on a 200 is ignored, and a 30x response without Location, or one that
        // is only a status line, also gives null.
        assertNull(RemoteMediaServer.parseRedirectLocation("HTTP/1.1 200 OK\r\nLocation: http://h/b\r\n\r\n"));
        assertNull(RemoteMediaServer.parseRedirectLocation("HTTP/1.1 302 Found\r\nServer: x\r\n\r\n"));
        assertNull(RemoteMediaServer.parseRedirectLocation("HTTP/1.1 302 Found"));
    }

    @Test
    public void headerEndIsFoundOnlyInHttpResponses() {
        byte[] response = "HTTP/1.1 200 OK\r\n\r\nbody".getBytes(StandardCharsets.US_ASCII);
        // 19 is the length of the status line plus the blank line, so the result is the offset
        // where the body starts.
        assertEquals(19, RemoteMediaServer.findHeaderEnd(response, response.length));
        // With only 18 bytes, the final LF of the blank line is missing, so no end is found and 0
        // is returned.
        assertEquals(0, RemoteMediaServer.findHeaderEnd(response, 18));
        byte[] other = "XTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        // A first byte other than the H of HTTP gives 0, even with a complete header block.
        assertEquals(0, RemoteMediaServer.findHeaderEnd(other, other.length));
    }

    @Test
    public void rewriteRequestPointsThePlayerRequestAtTheRemoteServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RemoteMediaServer proxy = new RemoteMediaServer(new Session((type, response) -> WVStatus.OK, context),
                "http://localhost:1/media/clip.mp4");
        try {
            // The player's side of the request: a HEAD to the proxy's own path with the local
            // Host.
            String request = "HEAD /" + proxy.proxyPath + " HTTP/1.1\r\nHost: 127.0.0.1:5555\r\n";
            // With no player range and the range {0, 0}, the rewrite is a GET of the remote path
            // with the remote host and no Range header, even though the player sent HEAD.
            assertEquals("GET /media/clip.mp4 HTTP/1.1\r\nHost: localhost\r\n\r\n",
                    proxy.rewriteRequest(request + "\r\n", false, new long[] { 0, 0 }));
            // The range {500, 1000} adds a Range header built from both ends.
            assertEquals("GET /media/clip.mp4 HTTP/1.1\r\nHost: localhost\r\nRange: bytes=500-1000\r\n\r\n",
                    proxy.rewriteRequest(request + "\r\n", false, new long[] { 500, 1000 }));
            String ranged = request + "Range: bytes=500-999\r\n\r\n";
            // When the flag is true, the Range header comes from the request: the player's 500-999
            // passes through with an end of 1000, while an end of 1, which lies before the start,
            // yields the open form 500-.
            assertTrue(proxy.rewriteRequest(ranged, true, new long[] { 500, 1000 }).contains("\r\nRange: bytes=500-999\r\n"));
            assertTrue(proxy.rewriteRequest(ranged, true, new long[] { 500, 1 }).contains("\r\nRange: bytes=500-\r\n"));
        } finally {
            proxy.setError(WVStatus.OK, "done");
        }
    }
}
