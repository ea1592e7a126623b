/*
 * Plays one session the way an app would, printing results instead of checking them. It sets up a
 * simulated device, writes a tagged movie and a clear clip into a temporary folder, and serves
 * that folder with StubServer. It then calls initialize, register, query and licence request
 * synchronously on the movie. Next it plays the clip through the local URL that play returns and
 * reads it as a player would. Stop's Stopped event is awaited through a latch before terminate, so
 * shutdown follows the asynchronous stop.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVEventListener;
import com.ralrivel.drmapi.android.WVPlayback;
import com.ralrivel.drmapi.android.WVStatus;
import com.sun.security.auth.module.UnixSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StubServer;

/**
 * An app's use of WVPlayback, hosted by Robolectric and run with "mvn -Pexample test": it plays
 * against the stand-ins in stubs/ and prints each event it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The simulated device: the media player runs in this process, and Wi-Fi is connected.
        ShadowProcess.setUid((int) new UnixSystem().getUid());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        File media = Files.createTempDirectory("media").toFile();
        File movie = new File(media, "movie.wvm");
        Files.write(movie.toPath(), "WVSTUB1 1 2 3\nencrypted movie".getBytes(StandardCharsets.US_ASCII));
        // The clip has no tag, so it is the file that can be played; tagged content ends in
        // LicenseExpired, as WVPlaybackTest shows.
        Files.write(new File(media, "clip.mp4").toPath(), "a clear clip of media bytes".getBytes(StandardCharsets.US_ASCII));
        StubServer server = new StubServer(media);

        CountDownLatch stopped = new CountDownLatch(1);
        // Every event is printed, but only Stopped counts down the latch that the end of the run
        // waits on.
        WVEventListener listener = (type, response) -> {
            System.out.println("event: " + type + " " + response);
            if (type == WVEvent.Stopped) {
                stopped.countDown();
            }
            return WVStatus.OK;
        };
        HashMap<String, Object> credentials = new HashMap<String, Object>();
        credentials.put("WVPortalKey", "example-portal");
        credentials.put("WVDRMServer", server.drmUrl());
        // Relative names given to play, such as clip.mp4, are resolved under this root, which is
        // also the folder StubServer serves.
        credentials.put("WVAssetRootKey", media.getPath());
        WVPlayback playback = new WVPlayback();

        System.out.println("initializeSynchronous: " + playback.initializeSynchronous(context, credentials, listener));
        System.out.println("registerAssetSynchronous: " + playback.registerAssetSynchronous(movie.getPath()));
        System.out.println("queryAssetStatusSynchronous: " + playback.queryAssetStatusSynchronous(movie.getPath()));
        System.out.println("requestLicenseSynchronous: " + playback.requestLicenseSynchronous(movie.getPath()));

        // The result is a local proxy URL, not the file path, and the clip's bytes are read from
        // it.
        String url = playback.play("clip.mp4");
        System.out.println("play: " + url);
        HttpURLConnection player = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try (InputStream in = player.getInputStream()) {
            // readNBytes stops after exactly Content-Length bytes, so the read does not depend on
            // the proxy closing the connection.
            byte[] body = in.readNBytes(player.getContentLength());
            System.out.println("player read " + player.getResponseCode() + ": " + new String(body, StandardCharsets.US_ASCII));
        }
        System.out.println("stop: " + playback.stop());
        // The wait is capped at ten seconds and its result is ignored, so terminate still runs if
        // no Stopped event arrives.
        stopped.await(10, TimeUnit.SECONDS);
        System.out.println("terminateSynchronous: " + playback.terminateSynchronous());
        server.stop();
    }
}
