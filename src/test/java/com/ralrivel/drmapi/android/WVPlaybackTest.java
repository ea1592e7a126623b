package com.ralrivel.drmapi.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.security.auth.module.UnixSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.StubServer;

/** Each job of WVPlayback, called as an app calls it, on the native and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WVPlaybackTest {
    /** Content that the native stand-in takes as encrypted, with its system, asset and key ids. */
    static final String TAGGED = "WVSTUB1 7 8 9\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds the class anew for each test, so events from an earlier test never reach this
     * queue.
     */
    private final Events events = new Events();
    private final WVPlayback playback = new WVPlayback();
    private Context context;
    private StubServer server;
    private File media;
    private File db;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The device's state: the player runs in this process, and a network is up.
        ShadowProcess.setUid((int) new UnixSystem().getUid());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        media = tmp.newFolder("media");
        db = tmp.newFolder("db");
        // The server serves the media folder, so files the tests write there are reachable both by
        // path and through server.mediaUrl.
        server = new StubServer(media);
    }

    @After
    public void tearDown() {
        // stop comes before terminate, and both statuses are ignored, so teardown works whether or
        // not the test initialized or played.
        playback.stop();
        playback.terminateSynchronous();
        server.stop();
    }

    /**
     * The portal key and DRM server are mandatory, since removing either gives
     * MandatorySettingAbsent below; the asset database lives in the temporary db folder, which
     * deleteAssetDB is pointed at.
     */
    private HashMap<String, Object> credentials() {
        HashMap<String, Object> credentials = new HashMap<String, Object>();
        credentials.put("WVPortalKey", "portal");
        credentials.put("WVDRMServer", server.drmUrl());
        credentials.put("WVAssetDBPathKey", db.getPath());
        credentials.put("WVAssetRootKey", media.getPath());
        return credentials;
    }

    /**
     * The synchronous call has already queued Initialized when it returns, so this await finds the
     * event at once.
     */
    private void initialize() throws InterruptedException {
        assertEquals(WVStatus.OK, playback.initializeSynchronous(context, credentials(), events));
        events.await(WVEvent.Initialized, WVStatus.OK);
    }

    private String file(File dir, String name, byte[] content) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    /**
     * Random is seeded with the size, so a given size gives the same bytes on every run.
     */
    private static byte[] clear(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    private static byte[] tagged() {
        byte[] data = clear(8192);
        byte[] tag = TAGGED.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(tag, 0, data, 0, tag.length);
        return data;
    }

    @Test
    public void initializeReportsInitializedAndRefusesASecondOne() throws Exception {
        // initialize answers OK at once and its result arrives as an event; a second call on the
        // same object is refused through the returned status.
        assertEquals(WVStatus.OK, playback.initialize(context, credentials(), events));
        events.await(WVEvent.Initialized, WVStatus.OK);
        assertEquals(WVStatus.AlreadyInitialized, playback.initialize(context, credentials(), events));
    }

    @Test
    public void initializeWithoutPortalKeyFails() throws Exception {
        HashMap<String, Object> credentials = credentials();
        credentials.remove("WVPortalKey");
        // The return value is not checked here, because the missing key is reported through
        // InitializeFailed with MandatorySettingAbsent.
        playback.initialize(context, credentials, events);
        events.await(WVEvent.InitializeFailed, WVStatus.MandatorySettingAbsent);
    }

    @Test
    public void initializeSynchronousReportsBeforeReturning() throws Exception {
        assertEquals(WVStatus.OK, playback.initializeSynchronous(context, credentials(), events));
        // poll does not wait, so finding Initialized at the head proves it was queued before
        // initializeSynchronous returned.
        assertEquals(WVEvent.Initialized, events.queue.poll().getKey());
    }

    @Test
    public void terminateReportsTerminatedAndLaterCallsAreRefused() throws Exception {
        initialize();
        assertEquals(WVStatus.OK, playback.terminate());
        events.await(WVEvent.Terminated, WVStatus.OK);
        // After terminate the object counts as uninitialized again, so register and a second
        // terminate both get NotInitialized.
        assertEquals(WVStatus.NotInitialized, playback.registerAsset("a.mp4"));
        assertEquals(WVStatus.NotInitialized, playback.terminate());
    }

    @Test
    public void callsBeforeInitializeAreRefused() throws Exception {
        assertEquals(WVStatus.NotInitialized, playback.registerAsset("a.mp4"));
        assertEquals(WVStatus.NotInitialized, playback.requestLicense("a.mp4"));
        assertEquals(WVStatus.NotInitialized, playback.secureStore("s"));
        // Before initialize, stop answers NotPlaying rather than NotInitialized, and play signals
        // refusal by returning null instead of a status.
        assertEquals(WVStatus.NotPlaying, playback.stop());
        assertNull(playback.play("a.mp4"));
        // A session whose initialization failed refuses play with an event.
        HashMap<String, Object> credentials = credentials();
        credentials.remove("WVDRMServer");
        playback.initializeSynchronous(context, credentials, events);
        events.await(WVEvent.InitializeFailed, WVStatus.MandatorySettingAbsent);
        assertNull(playback.play("a.mp4"));
        events.await(WVEvent.PlayFailed, WVStatus.NotInitialized);
    }

    @Test
    public void setCredentialsChangesTheAssetRootOfTheNextPlay() throws Exception {
        initialize();
        File other = tmp.newFolder("other");
        byte[] content = clear(3000);
        file(media, "a.mp4", clear(100));
        // The same name holds 100 bytes in the old root and 3000 in the new one, so the fetched
        // bytes show which root play used.
        file(other, "a.mp4", content);
        HashMap<String, Object> credentials = credentials();
        credentials.put("WVAssetRootKey", other.getPath());
        credentials.put("WVInitialMediaplayerConnectionTimeout", 1);
        // setCredentials changes an already initialized session without a new initialize.
        assertEquals(WVStatus.OK, playback.setCredentials(credentials));
        String url = playback.play("a.mp4");
        // The player connects within the one-second timeout, but not at once.
        Thread.sleep(300);
        assertArrayEquals(content, Player.fetch(url, null, 200));
    }

    @Test
    public void registerAndUnregisterAnAsset() throws Exception {
        initialize();
        assertEquals(WVStatus.OK, playback.registerAsset("/m/a.mp4"));
        // Registered carries the path back under WVAssetPathKey exactly as it was given.
        assertEquals("/m/a.mp4", events.await(WVEvent.Registered, WVStatus.OK).get("WVAssetPathKey"));
        assertEquals(WVStatus.OK, playback.unregisterAsset("/m/a.mp4"));
        events.await(WVEvent.Unregistered, WVStatus.OK);
        // A second unregister of the same path still sends Unregistered, now with NotLicensed,
        // since the asset is no longer registered.
        playback.unregisterAssetSynchronous("/m/a.mp4");
        events.await(WVEvent.Unregistered, WVStatus.NotLicensed);
    }

    @Test
    public void queryAssetsStatusReportsEachAssetThenEndOfList() throws Exception {
        initialize();
        playback.registerAssetSynchronous("/m/a.mp4");
        playback.registerAssetSynchronous("/m/b.mp4");
        // Each asset gets its own QueryStatus event, here a then b, which is both their
        // registration order and alphabetical order, and EndOfList closes the list.
        assertEquals(WVStatus.OK, playback.queryAssetsStatus());
        String first = (String) events.await(WVEvent.QueryStatus, WVStatus.OK).get("WVAssetPathKey");
        String second = (String) events.await(WVEvent.QueryStatus, WVStatus.OK).get("WVAssetPathKey");
        assertEquals(Arrays.asList("/m/a.mp4", "/m/b.mp4"), Arrays.asList(first, second));
        events.await(WVEvent.EndOfList, WVStatus.OK);
    }

    @Test
    public void queryAssetStatusByPathAndByIds() throws Exception {
        initialize();
        String path = file(media, "t.wvm", tagged());
        playback.registerAssetSynchronous(path);
        assertEquals(WVStatus.OK, playback.queryAssetStatus(path));
        HashMap<String, Object> status = events.await(WVEvent.QueryStatus, WVStatus.OK);
        assertEquals(path, status.get("WVAssetPathKey"));
        // A registered asset without a licence reports 0 remaining licence duration, as a Long.
        assertEquals(0L, status.get("WVLicenseDurationRemainingKey"));
        playback.queryAssetStatusSynchronous("/m/unknown.mp4");
        // An unknown path still gets a QueryStatus event, with NotLicensed as its status.
        events.await(WVEvent.QueryStatus, WVStatus.NotLicensed);
        // A licence request reads the asset's ids from its content; the asset is then found by them.
        playback.requestLicenseSynchronous(path);
        events.await(WVEvent.LicenseRequestFailed, WVStatus.LicenseDenied);
        assertEquals(WVStatus.OK, playback.queryAssetStatus(7, 8, 9));
        status = events.await(WVEvent.QueryStatus, WVStatus.OK);
        assertEquals(path, status.get("WVAssetPathKey"));
        // The asset id is the middle of the three ids in TAGGED.
        assertEquals(8L, status.get("WVAssetIDKey"));
        // The ids 1, 2 and 3 match no asset, so the event carries NotLicensed, and a negative
        // system id is refused at once through the returned status.
        playback.queryAssetStatusSynchronous(1, 2, 3);
        events.await(WVEvent.QueryStatus, WVStatus.NotLicensed);
        assertEquals(WVStatus.NotLicensed, playback.queryAssetStatus(-1, 8, 9));
    }

    @Test
    public void nowOnlineRequestsALicenceForEachAsset() throws Exception {
        initialize();
        playback.registerAssetSynchronous(file(media, "c.mp4", clear(4000)));
        playback.registerAssetSynchronous(file(media, "t.wvm", tagged()));
        // A licence is requested for every registered asset in registration order, so BadMedia for
        // the clear file must come before LicenseDenied for the tagged one, because await drops
        // events it skips.
        assertEquals(WVStatus.OK, playback.nowOnline());
        events.await(WVEvent.LicenseRequestFailed, WVStatus.BadMedia);
        events.await(WVEvent.LicenseRequestFailed, WVStatus.LicenseDenied);
        events.await(WVEvent.EndOfList, WVStatus.OK);
    }

    @Test
    public void requestLicenseForClearAndTaggedContent() throws Exception {
        initialize();
        // Content without the tag is refused with BadMedia, and the error text is compared
        // exactly.
        assertEquals(WVStatus.OK, playback.requestLicense(file(media, "c.mp4", clear(4000))));
        assertEquals("Content is not encrypted",
                events.await(WVEvent.LicenseRequestFailed, WVStatus.BadMedia).get("WVErrorKey"));
        String path = file(media, "t.wvm", tagged());
        playback.requestLicense(path);
        HashMap<String, Object> refusal = events.await(WVEvent.LicenseRequestFailed, WVStatus.LicenseDenied);
        assertEquals(path, refusal.get("WVAssetPathKey"));
        // The 403 from StubServer's /drm shows in the error text, which is also the assertion
        // message, so a failure prints it.
        assertTrue((String) refusal.get("WVErrorKey"), ((String) refusal.get("WVErrorKey")).contains("403"));
        // After the path request above has read the ids from the content, a request by ids alone
        // reaches the same refusal.
        assertEquals(WVStatus.OK, playback.requestLicense(7, 8, 9));
        events.await(WVEvent.LicenseRequestFailed, WVStatus.LicenseDenied);
        // A negative asset id is refused synchronously with NotLicensed.
        assertEquals(WVStatus.NotLicensed, playback.requestLicenseSynchronous(0, -1, 0));
        // A percent-encoded http path reaches the media server as it is written.
        file(media, "t x.wvm", tagged());
        playback.requestLicense(server.mediaUrl("t%20x.wvm"));
        events.await(WVEvent.LicenseRequestFailed, WVStatus.LicenseDenied);
    }

    @Test
    public void requestLicenseFromAnUnreachableDrmServer() throws Exception {
        HashMap<String, Object> credentials = credentials();
        // Port 1 on the loopback address is expected to refuse connections, which the library
        // reports as CantConnectToDrmServer.
        credentials.put("WVDRMServer", "http://127.0.0.1:1/drm");
        playback.initializeSynchronous(context, credentials, events);
        playback.requestLicenseSynchronous(file(media, "t.wvm", tagged()));
        events.await(WVEvent.LicenseRequestFailed, WVStatus.CantConnectToDrmServer);
    }

    @Test
    public void playLocalFileServesItsBytesAndRanges() throws Exception {
        initialize();
        byte[] content = clear(200000);
        file(media, "a.mp4", content);
        String url = playback.play("a.mp4", 0);
        events.await(WVEvent.Playing, WVStatus.OK);
        // A Range of 100-199 returns 206 with exactly those 100 bytes, and a second request
        // without Range returns all 200000 with 200 from the same play.
        assertArrayEquals(Arrays.copyOfRange(content, 100, 200), Player.fetch(url, "100-199", 206));
        assertArrayEquals(content, Player.fetch(url, null, 200));
    }

    @Test
    public void playRemoteUrlThroughTheProxyAndARedirect() throws Exception {
        initialize();
        byte[] content = clear(100000);
        file(media, "r.mp4", content);
        // The remote file is read through the local proxy, which must pass the server's bytes
        // through unchanged.
        assertArrayEquals(content, Player.fetch(playback.play(server.mediaUrl("r.mp4")), null, 200));
        events.await(WVEvent.Playing, WVStatus.OK);
        // stop comes between plays because a second play is refused while one is active.
        assertEquals(WVStatus.OK, playback.stop());
        events.await(WVEvent.Stopped, WVStatus.OK);
        // The moved/ prefix makes StubServer answer 302, so the proxy must follow the redirect to
        // /r.mp4 before serving.
        assertArrayEquals(content, Player.fetch(playback.play(server.mediaUrl("moved/r.mp4")), null, 200));
        playback.stop();
        events.await(WVEvent.Stopped, WVStatus.OK);
        file(media, "r x.mp4", content);
        // The %20 must reach the server still encoded; the server decodes it to the file name with
        // a space.
        assertArrayEquals(content, Player.fetch(playback.play(server.mediaUrl("r%20x.mp4")), null, 200));
        playback.stop();
        events.await(WVEvent.Stopped, WVStatus.OK);
        // A media server that refuses the connection ends playback.
        playback.play("http://127.0.0.1:1/r.mp4");
        events.await(WVEvent.Stopped, WVStatus.CantConnectToMediaServer);
    }

    @Test
    public void playChunkedRandomAccessFile() throws Exception {
        initialize();
        final byte[] content = clear(5000);
        // The proxy reads this file through seek and read: seek sets pos so reading can start at
        // any offset, and read returns -1 once pos reaches the end.
        String url = playback.play(new WVChunkedRandomAccessFile() {
            private int pos;

            public long length() {
                return content.length;
            }

            public int read(byte[] buf) {
                if (pos >= content.length) {
                    return -1;
                }
                // Reads are capped at what is left, so a 4096-byte buffer at pos 4000 gets 1000
                // bytes.
                int n = Math.min(buf.length, content.length - pos);
                System.arraycopy(content, pos, buf, 0, n);
                pos += n;
                return n;
            }

            public void seek(long p) {
                pos = (int) p;
            }
        });
        assertArrayEquals(content, Player.fetch(url, null, 200));
    }

    @Test
    public void playTaggedContentEndsInLicenseExpired() throws Exception {
        initialize();
        file(media, "t.wvm", tagged());
        String url = playback.play("t.wvm");
        try {
            // Whether the player gets an IOException or a wrong status line depends on how far the
            // proxy gets before closing; either is accepted, since the check is the LicenseExpired
            // status in Stopped.
            Player.fetch(url, null, 200);
        } catch (IOException | AssertionError expected) {
            // The proxy closes the connection without answering.
        }
        events.await(WVEvent.Stopped, WVStatus.LicenseExpired);
    }

    @Test
    public void stopEndsPlaybackAndASecondPlayIsRefusedWhileOneIsActive() throws Exception {
        initialize();
        String path = "file://" + file(media, "a.mp4", clear(1000));
        String url = playback.play(path);
        events.await(WVEvent.Playing, WVStatus.OK);
        // The refused second play reports NotPlaying in PlayFailed, not AlreadyPlaying.
        assertNull(playback.play(path));
        events.await(WVEvent.PlayFailed, WVStatus.NotPlaying);
        Player.fetch(url, "0-99", 206);
        assertEquals(WVStatus.OK, playback.stop());
        events.await(WVEvent.Stopped, WVStatus.OK);
        // With nothing left to end, a second stop returns NotPlaying.
        assertEquals(WVStatus.NotPlaying, playback.stop());
    }

    @Test
    public void secureStoreThenRetrieve() throws Exception {
        initialize();
        assertEquals(WVStatus.OK, playback.secureStore("secret value"));
        // The stored string comes back as the return value of secureRetrieve, not through an
        // event.
        assertEquals("secret value", playback.secureRetrieve());
    }

    @Test
    public void isRootedTellsWhetherTheProcessRunsAsRoot() {
        // setUp gives the simulated process the JVM's own uid, so the expected answer follows who
        // runs the tests, root or not.
        assertEquals(new UnixSystem().getUid() == 0, playback.isRooted());
    }

    @Test
    public void deleteAssetDBRemovesTheRegisteredAssets() throws Exception {
        initialize();
        playback.registerAssetSynchronous("/m/a.mp4");
        // Deleting the database of a live session returns OK at once; the await then takes the
        // queued Registered event, so the queue holds only later events.
        assertEquals(WVStatus.OK, WVPlayback.deleteAssetDB(db.getPath()));
        events.await(WVEvent.Registered, WVStatus.OK);
        playback.queryAssetsStatusSynchronous();
        // peek proves EndOfList is the very first event after the query, so no asset survived the
        // delete.
        assertEquals(WVEvent.EndOfList, events.queue.peek().getKey());
        events.await(WVEvent.EndOfList, WVStatus.OK);
        // An empty path gives FileSystemError, while the Context overload takes no path and
        // returns OK.
        assertEquals(WVStatus.FileSystemError, WVPlayback.deleteAssetDB(""));
        assertEquals(WVStatus.OK, WVPlayback.deleteAssetDB(context));
    }

    /** Records the events that the library sends. */
    static final class Events implements WVEventListener {
        /**
         * The queue is unbounded: the library's callbacks add to it and the test thread takes from
         * it.
         */
        final BlockingQueue<Map.Entry<WVEvent, HashMap<String, Object>>> queue =
                new LinkedBlockingQueue<Map.Entry<WVEvent, HashMap<String, Object>>>();

        /**
         * Returning OK for every event means the library sees each one as accepted.
         */
        public WVStatus onEvent(WVEvent type, HashMap<String, Object> response) {
            queue.add(new AbstractMap.SimpleEntry<WVEvent, HashMap<String, Object>>(type, response));
            return WVStatus.OK;
        }

        /** Waits for the next event of this type, skipping others, and checks its status. */
        HashMap<String, Object> await(WVEvent type, WVStatus status) throws InterruptedException {
            // One 30-second deadline covers the whole wait, including skipped events, rather than
            // each poll.
            long end = System.currentTimeMillis() + 30000;
            while (true) {
                Map.Entry<WVEvent, HashMap<String, Object>> event =
                        queue.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                assertNotNull("no " + type + " event", event);
                // Events of other types are dropped for good, so a test that needs two events must
                // await them in the order they arrive.
                if (event.getKey() == type) {
                    // The whole response map is the failure message, so a wrong status shows the
                    // entire event.
                    assertEquals(event.getValue().toString(), status, event.getValue().get("WVStatusKey"));
                    return event.getValue();
                }
            }
        }
    }

    /** Reads from the proxy as a media player does. */
    static final class Player {
        static byte[] fetch(String url, String range, int expectedStatus) throws IOException {
            URI uri = URI.create(url);
            try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
                socket.setSoTimeout(20000);
                // The request is written by hand, so the test controls exactly which headers reach
                // the proxy.
                String request = "GET " + uri.getPath() + " HTTP/1.1\r\nHost: 127.0.0.1:" + uri.getPort() + "\r\n"
                        + (range == null ? "" : "Range: bytes=" + range + "\r\n") + "\r\n";
                socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
                InputStream in = socket.getInputStream();
                String status = line(in);
                // Only the start of the status line is checked, so any reason phrase after the
                // code matches.
                assertTrue(status, status.startsWith("HTTP/1.1 " + expectedStatus));
                int length = -1;
                // The loop ends at the blank line, and the last Content-Length header seen sets
                // how many body bytes are read.
                for (String header = line(in); !header.isEmpty(); header = line(in)) {
                    if (header.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(header.substring("content-length:".length()).trim());
                    }
                }
                byte[] body = new byte[length];
                int read = 0;
                // Exactly length bytes are read, since the connection may stay open after the
                // body; a close before that becomes an IOException.
                while (read < length) {
                    int n = in.read(body, read, length - read);
                    if (n < 0) {
                        throw new IOException("closed after " + read + " of " + length + " bytes");
                    }
                    read += n;
                }
                return body;
            }
        }

        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads one byte at a time up to LF and drops every CR, so a CRLF line end leaves no
            // trace and the blank line after the headers gives an empty string.
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    throw new IOException("closed");
                }
                if (c != '\r') {
                    out.write(c);
                }
            }
            return out.toString("US-ASCII");
        }
    }
}
