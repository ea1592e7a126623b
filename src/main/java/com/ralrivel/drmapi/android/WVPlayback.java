package com.ralrivel.drmapi.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.ralrivel.drm.internal.BaseTask;
import com.ralrivel.drm.internal.DrmInitializer;
import com.ralrivel.drm.internal.JNI;
import com.ralrivel.drm.internal.LicenseRequestTask;
import com.ralrivel.drm.internal.LocalHostProxy;
import com.ralrivel.drm.internal.LocalMediaServer;
import com.ralrivel.drm.internal.NowOnlineTask;
import com.ralrivel.drm.internal.QueryAllTask;
import com.ralrivel.drm.internal.QueryStatusTask;
import com.ralrivel.drm.internal.RegisterTask;
import com.ralrivel.drm.internal.RemoteMediaServer;
import com.ralrivel.drm.internal.Session;
import com.ralrivel.drm.internal.StatusException;
import com.ralrivel.drm.internal.TerminateTask;
import com.ralrivel.drm.internal.UnregisterTask;

import java.util.HashMap;

/**
 * <p>
 * The wrapper class for handling DRM sessions and asset playback.
 */
public class WVPlayback {
    /**
     * These are captured once in startInitialize and reused by buildCredentials, so setCredentials
     * sends the device ids from initialization time.
     */
    private String androidId;
    private String assetDbPath;
    private String assetRootPath;
    private String wifiMacAddress;

    /**
     * Current media server, or null when nothing is playing. play replaces it, and stop and
     * terminate clear it.
     */
    private LocalHostProxy playback;
    /**
     * Null before initialize and after a completed terminate. It can be non-null but not
     * initialized, for example while the initializer task is still running.
     */
    private Session drmSession;

    /**
     * <p>
     * Determines the hardware- and software-specific information and starts initialization.
     *
     * @param context the Activity in which the application is currently running.
     * @param credentials the user-provided initialization data. Among the keys used:
     * <p><code>
     * WVAssetDBPathKey (String): The file path of the asset database directory. (Optional)<br /><br />
     * WVAssetRootKey (String): The path used in conjunction with an asset path to point to media.
     * If not provided, /sdcard/media/ is used. (Optional)<br /><br />
     * WVInitialMediaplayerConnectionTimeout (Integer): Connection timeout in seconds. (Optional)<br /><br />
     * </code><p>
     * @param listener a class that implements the WVEventListener interface; Events will be sent to the class as the calls
     * are processed.
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus initialize(Context context, HashMap<String,Object> credentials, WVEventListener listener) {
        return startInitialize(context, credentials, listener, true);
    }

    /**
     * <p>
     * Determines the hardware- and software-specific information and synchronously initializes.
     *
     * @param context the Activity in which the application is currently running.
     * @param credentials the user-provided initialization data. Among the keys used:
     * <p><code>
     * WVAssetDBPathKey (String): The file path of the asset database directory. (Optional)<br /><br />
     * WVAssetRootKey (String): The path used in conjunction with an asset path to point to media.
     * If not provided, /sdcard/media/ is used. (Optional)<br /><br />
     * WVInitialMediaplayerConnectionTimeout (Integer): Connection timeout in seconds. (Optional)<br /><br />
     * </code><p>
     * @param listener a class that implements the WVEventListener interface; Events will be sent to the class as the calls
     * are processed.
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus initializeSynchronous(Context context, HashMap<String,Object> credentials, WVEventListener listener) {
        return startInitialize(context, credentials, listener, false);
    }

    /**
     * <p>
     * Terminates a WVPlayback connection and stops any current playback.
     *
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus terminate() {
        return startTerminate(true);
    }

    /**
     * <p>
     * Synchronously terminates a WVPlayback connection and stops any current playback.
     *
     * @return a status code indicating whether the request was completed successfully and, if not, why.
     */
    public WVStatus terminateSynchronous() {
        return startTerminate(false);
    }

    /**
     * <p>
     * Updates the credentials of an initialized session.
     *
     * @param credentials A HashMap that should contain the updated credentials, for example:
     * <p><code>
  	 * WVAssetRootKey (String):<br /><br />
  	 * WVInitialMediaplayerConnectionTimeout (Integer):
  	 * </code><p>
     * @return a status code indicating whether the request was completed successfully and, if not, why.
     */
    public WVStatus setCredentials(HashMap<String,Object> credentials) {
        if (drmSession == null || !drmSession.isInitialized()) {
            return WVStatus.NotInitialized;
        }
        // The asset root is replaced before the identifier is sent, so it stays changed even if
        // the send below fails.
        loadAssetRoot(credentials);
        if (credentials.containsKey("WVInitialMediaplayerConnectionTimeout")) {
            // The value must be an Integer, or the cast throws ClassCastException.
            drmSession.setConnectionTimeout((Integer) credentials.get("WVInitialMediaplayerConnectionTimeout") * 1000);
        }
        // The merged credentials carry the device ids captured during initialization, not freshly
        // read ones.
        DrmInitializer init = new DrmInitializer(drmSession, buildCredentials(credentials));
        try {
            init.sendRandomIdentifier();
        } catch (StatusException se) {
            return se.getStatus();
        }
        return WVStatus.OK;
    }

    /**
     * <p>
     * Registers an asset.
     *
     * @param assetPath the complete asset path.
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus registerAsset(String assetPath){
        return startRegisterAsset(assetPath, true);
    }

    /**
     * <p>
     * Synchronously registers an asset.
     *
     * @param assetPath the complete asset path.
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus registerAssetSynchronous(String assetPath) {
        return startRegisterAsset(assetPath, false);
    }

    /**
     * <p>
     * Unregisters an asset.
     *
     * @param assetPath the complete asset path.
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus unregisterAsset(String assetPath) {
        return startUnregisterAsset(assetPath, true);
    }

    /**
     * <p>
     * Synchronously unregisters an asset.
     *
     * @param assetPath the complete asset path.
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus unregisterAssetSynchronous(String assetPath) {
        return startUnregisterAsset(assetPath, false);
    }

    /**
     * <p>
     * Queries the status of all assets in the licensing database.
     *
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus queryAssetsStatus() {
        return startQueryAssetsStatus(true);
    }

    /**
     * <p>
     * Synchronously queries the status of all assets in the licensing database.
     *
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus queryAssetsStatusSynchronous() {
        return startQueryAssetsStatus(false);
    }

    /**
     * <p>
     * Queries the status of the specified asset path.
     *
     * @param assetPath the complete asset path.
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus queryAssetStatus(String assetPath) {
        return startQueryAssetStatus(assetPath, true);
    }

    /**
     * <p>
     * Synchronously queries the status of the specified asset path.
     *
     * @param assetPath the complete asset path.
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus queryAssetStatusSynchronous(String assetPath) {
        return startQueryAssetStatus(assetPath, false);
    }

    /**
     * <p>
     * Queries the status of the specified asset ids.
     *
     * @param systemId Must not be negative.
     * @param assetId Must not be negative.
     * @param keyId Must not be negative.
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus queryAssetStatus(long systemId, long assetId, long keyId) {
        return startQueryAssetStatusByIds(systemId, assetId, keyId, true);
    }

    /**
     * <p>
     * Synchronously queries the status of the specified asset ids.
     *
     * @param systemId Must not be negative.
     * @param assetId Must not be negative.
     * @param keyId Must not be negative.
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus queryAssetStatusSynchronous(long systemId, long assetId, long keyId) {
        return startQueryAssetStatusByIds(systemId, assetId, keyId, false);
    }

    /**
     * <p>
     * Notifies the library that the device is online.
     *
     * @return  a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus nowOnline() {
        return startNowOnline(true);
    }

    /**
     * <p>
     * Synchronously notifies the library that the device is online.
     *
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus nowOnlineSynchronous() {
        return startNowOnline(false);
    }

    /**
     * <p>
     * Attempts to retrieve a license for the specified asset path.
     *
     * @param assetPath the complete asset path.
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus requestLicense(String assetPath) {
        return startRequestLicense(assetPath, true);
    }

    /**
     * <p>
     * Synchronously attempts to retrieve a license for the specified asset path.
     * @param assetPath the complete asset path.
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus requestLicenseSynchronous(String assetPath) {
        return startRequestLicense(assetPath, false);
    }

    /**
     * <p>
     * Attempts to retrieve a license for the specified asset ids.
     * @param systemId Must not be negative.
     * @param assetId Must not be negative.
     * @param keyId Must not be negative.
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus requestLicense(long systemId, long assetId, long keyId) {
        return startRequestLicenseByIds(systemId, assetId, keyId, true);
    }

    /**
     * <p>
     * Synchronously Attempts to retrieve a license for the specified asset ids.
     *
     * @param systemId Must not be negative.
     * @param assetId Must not be negative.
     * @param keyId Must not be negative.
     * @return a status code indicating whether the request was initiated successfully and, if not, why.
     */
    public WVStatus requestLicenseSynchronous(long systemId, long assetId, long keyId) {
        return startRequestLicenseByIds(systemId, assetId, keyId, false);
    }

    /**
     * Retrieve a license if necessary and then play it. Plays the media from the local proxy server located at the URL
     * that is returned.
     *
     * @param assetPath the asset path; http and https URLs are played remotely, other paths locally.
     * @param timeMs the number of milliseconds from the beginning to the asset that playback should begin at.
     * @return The local URL of the local proxy server in string form to be used as the Android media session media
     * source path.
     */
    public String play(String assetPath, long timeMs) {
        // canPlay has already sent any PlayFailed event, so only null is returned here.
        if (canPlay(assetPath) == false) {
            return null;
        }

        String resolvedPath = resolvePath(assetPath);
        try {
            if (resolvedPath.startsWith("http://") || resolvedPath.startsWith("https://")) {
                playback = new RemoteMediaServer(drmSession, resolvedPath);
            } else {
                playback = new LocalMediaServer(drmSession, resolvedPath, timeMs);
            }
        } catch (StatusException se) {
            HashMap<String, Object> response = new HashMap<String, Object>();
            response.put("WVStatusKey", WVStatus.NotPlaying);
            response.put("WVAssetPathKey", resolvedPath);
            response.put("WVErrorKey", se.getMessage()
                    + " (wp:p)");
            drmSession.getListener().onEvent(WVEvent.PlayFailed, response);
            return null;
        }
        // The caller hands this proxy URL to the media player in place of the asset path.
        return playback.getProxyUrl();
    }

    /**
     * Retrieve a license if necessary and then play it. Plays the media from the local proxy server located at the URL
     * that is returned.
     *
     * @param assetPath the asset path; http and https URLs are played remotely, other paths locally.
     * @return The local URL of the local proxy server in string form to be used as the Android media session media
     * source path.
     */
    public String play(String assetPath) {
        if (canPlay(assetPath) == false) {
            return null;
        }

        String resolvedPath = resolvePath(assetPath);
        try {
            if (resolvedPath.startsWith("http://") || resolvedPath.startsWith("https://")) {
                playback = new RemoteMediaServer(drmSession, resolvedPath);
            } else {
                // Local playback from this overload always starts at 0 ms.
                playback = new LocalMediaServer(drmSession, resolvedPath, 0L);
            }
        } catch (StatusException se) {
            HashMap<String, Object> response = new HashMap<String, Object>();
            response.put("WVStatusKey", WVStatus.NotPlaying);
            response.put("WVAssetPathKey", resolvedPath);
            response.put("WVErrorKey", se.getMessage()
                    + " (wp:p)");
            drmSession.getListener().onEvent(WVEvent.PlayFailed, response);
            return null;
        }
        return playback.getProxyUrl();
    }

    /**
     * Retrieve a license if necessary and then play it. Starts a local proxy server using the user-provided
     * ChunkedRandomAccessFile and returns its URL.
     *
     * @param assetRandomAccessFile A ChunkedRandomAccessFile object that provides asset properties and behavior.
     *
     * @return The local URL of the local proxy server in string form to be used as the Android media session media
     * source path.
     */
    public String play(WVChunkedRandomAccessFile assetRandomAccessFile) {
        // Listeners see the fixed name "ChunkedRandomAccessFile" as WVAssetPathKey for this
        // source, both here and on failure below.
        if (canPlay("ChunkedRandomAccessFile") == false) {
            return null;
        }

        try {
            // No path resolution happens here. The caller's object supplies length, reads and
            // seeks.
            playback = new LocalMediaServer(drmSession, assetRandomAccessFile);
        } catch (StatusException se) {
            HashMap<String, Object> response = new HashMap<String, Object>();
            response.put("WVStatusKey", WVStatus.NotPlaying);
            response.put("WVAssetPathKey", "ChunkedRandomAccessFile");
            response.put("WVErrorKey", se.getMessage()
                    + " (wp:p)");
            drmSession.getListener().onEvent(WVEvent.PlayFailed, response);
            return null;
        }
        return playback.getProxyUrl();
    }

    /**
     * <p>
     * Stops the playback of the asset. Unlike terminate(), this method will not cause the library to stop working.
     */
    public WVStatus stop() {
        if(playback == null) {
            return WVStatus.NotPlaying;
        }
        // setError with OK tells the server to end. Dropping the reference afterwards lets canPlay
        // accept the next play.
        playback.setError(WVStatus.OK,"Stop command received");
        playback = null;
        return WVStatus.OK;
    }

    /**
     * <p>
     * Stores a string to secure storage.
     *
     * @param secretKey the string to be stored in secure storage.
     * @return a status code indicating the result of the operation.
     */
    public WVStatus secureStore(String secretKey) {
        if (drmSession == null || !drmSession.isInitialized()) {
            return WVStatus.NotInitialized;
        }
        // The native result code is mapped to a WVStatus by fromCode.
        return WVStatus.fromCode(JNI.getInstance().secureStore(secretKey));
    }

    /**
     * <p>
     * Retrieves the secured string, if any, stored using the secureStore API.
     *
     * @return the retrieved string, or null when not initialized.
     */
    public String secureRetrieve() {
        // Without a session there is no listener to notify, so null returns without an event.
        if(drmSession == null) {
            return null;
        }
        if (!drmSession.isInitialized()) {
            HashMap<String, Object> response = new HashMap<String, Object>();
            response.put("WVStatusKey", WVStatus.NotInitialized);
            response.put("WVErrorKey", "Not initialized (wp:sr)");
            // The event is sent only when a listener was registered.
            if (drmSession.getListener() != null) {
                drmSession.getListener().onEvent(WVEvent.SecureStore, response);
            }
            return null;
        }
        return JNI.getInstance().secureRetrieve();
    }

    /**
     * <p>
     * Checks whether the device is rooted.
     *
     * @return the result reported by the native library.
     */
    public boolean isRooted() {
        // This works without initialization. The result comes straight from the native library.
        if(drmSession == null || drmSession.isInitialized() == false) {
            Session.incrementInstances();
        }
        return JNI.getInstance().isRooted();
    }

    /**
     * <p>
     * Deletes the asset database in the application's files directory.
     *
     * @param context The Activity in which the application is currently running.
     * @return status code indicating operations success or failure.
     */
    public static WVStatus deleteAssetDB(Context context) {
        // This is the same directory startInitialize uses as the default assetDbPath.
        return deleteAssetDB(context.getFilesDir().getAbsolutePath());
    }

    /**
     * <p>
     * Deletes the asset database in the given directory.
     *
     * @param dbPath The directory path where the database file is located.
     * @return status code indicating operations success or failure.
     */
    public static WVStatus deleteAssetDB(String dbPath) {
        // A null or empty path fails here, before native code is called.
        if(dbPath == null || dbPath.length() == 0) {
            return WVStatus.FileSystemError;
        }

        // Touching Session loads the native library when nothing has yet.
        Session.incrementInstances();
        // OK is returned whatever the native delete did.
        JNI.getInstance().deleteAssetDB(dbPath);
        return WVStatus.OK;
    }

    /**
     * <p>
     * Does nothing.
     */
    public void logDebugInfo() {
    }

    /**
     * Initializes the WVPlayback session with device information and the given credentials.
     * Results will be sent to the included listener.
     *
     * @param context The Android context to use for DRM operations. Generally the current Activity.
     * @param credentials Required parameters for initialization.
     * @param listener The listener that will receive callbacks for each method call.
     * @param callAsync true for asynchronous, false for synchronous.
     * @return AlreadyInitialized if a session exists, otherwise OK.
     */
    private WVStatus startInitialize(Context context, HashMap<String, Object> credentials,
            WVEventListener listener, boolean callAsync) {
        // Any existing session, including one still initializing, makes a second initialize return
        // AlreadyInitialized.
        if(drmSession != null) {
            return WVStatus.AlreadyInitialized;
        }

        // Load device information
        android.content.ContentResolver cr = context.getContentResolver();
        // A missing ID becomes an empty string after sanitizeId.
        androidId = Settings.Secure.getString(cr, "android_id");
        androidId = sanitizeId(androidId);
        String androidIdMessage = "Android ID: " + androidId;

        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        wifiMacAddress = wm.getConnectionInfo().getMacAddress();
        // Separators are stripped, e.g. "02:00:00:44:55:66" becomes "020000445566".
        wifiMacAddress = sanitizeId(wifiMacAddress);
        String wifiMacMessage = "Wifi MAC: " + wifiMacAddress;

        // This is the default DB directory, used only when the credentials lack WVAssetDBPathKey.
        assetDbPath = context.getFilesDir().getAbsolutePath();
        String defaultPathMessage = "Default asset DB Path: "
                + assetDbPath;

        // This must run before any play, since resolvePath reads assetRootPath.
        loadAssetRoot(credentials);

        // The session holds the listener, and every later event goes through
        // drmSession.getListener(). The device fields above must be set before buildCredentials
        // runs below.
        drmSession = new Session(listener, context);

        // Attempt initialization
        BaseTask task = new DrmInitializer(drmSession, buildCredentials(credentials));
        // Seconds are converted to milliseconds before the task starts, e.g. 30 becomes 30000. The
        // value must be an Integer.
        if (credentials.containsKey("WVInitialMediaplayerConnectionTimeout")) {
            drmSession.setConnectionTimeout((Integer) credentials.get("WVInitialMediaplayerConnectionTimeout") * 1000);
        }

        // start() launches the task and returns OK at once. run() executes it in the calling
        // thread before OK is returned. In both cases OK only means the task was launched.
        if (callAsync) {
            task.start();
        } else {
            task.run();
        }
        return WVStatus.OK;
    }

    private WVStatus startTerminate(boolean callAsync) {
        // Playback is stopped even when the session is not initialized, before the check below.
        if(playback != null) {
            playback.setError(WVStatus.OK,"Terminate command received");
            playback = null;
        }
        if (drmSession == null || !drmSession.isInitialized()) {
            return WVStatus.NotInitialized;
        }

        BaseTask task = new TerminateTask(drmSession);
        if (callAsync) {
            task.start();
        } else {
            task.run();
        }

        // The reference is dropped right after launching, so an asynchronous TerminateTask works
        // through the session it was given.
        drmSession = null;
        return WVStatus.OK;
    }

    /**
     * The register, unregister, query, online and license helpers share one shape: refuse without
     * an initialized session, build the task, then start() or run() it.
     */
    private WVStatus startRegisterAsset(String assetPath, boolean callAsync) {
        if (drmSession == null || !drmSession.isInitialized()) {
            return WVStatus.NotInitialized;
        }

        BaseTask task = new RegisterTask(drmSession, assetPath);
        if ( callAsync ) {
            task.start();
        } else {
            task.run();
        }
        return WVStatus.OK;
    }

    private WVStatus startUnregisterAsset(String assetPath, boolean callAsync) {
        if (drmSession == null || !drmSession.isInitialized()) {
            return WVStatus.NotInitialized;
        }

        BaseTask task = new UnregisterTask(drmSession, assetPath);
        if ( callAsync ) {
            task.start();
        } else {
            task.run();
        }
        return WVStatus.OK;
    }

    private WVStatus startQueryAssetsStatus(boolean callAsync) {
        if (drmSession == null || !drmSession.isInitialized()) {
            return WVStatus.NotInitialized;
        }

        BaseTask task = new QueryAllTask(drmSession);
        if ( callAsync ) {
            task.start();
        } else {
            task.run();
        }
        return WVStatus.OK;
    }

    private WVStatus startQueryAssetStatus(String assetPath, boolean callAsync) {
        if (drmSession == null || !drmSession.isInitialized()) {
            return WVStatus.NotInitialized;
        }

        BaseTask task = new QueryStatusTask(drmSession, assetPath);
        if ( callAsync ) {
            task.start();
        } else {
            task.run();
        }
        return WVStatus.OK;
    }

    private WVStatus startQueryAssetStatusByIds(long systemId, long assetId,
            long keyId, boolean callAsync) {
        if (drmSession == null || !drmSession.isInitialized()) {
            return WVStatus.NotInitialized;
        }
        // Any negative id returns NotLicensed without creating a task.
        if (systemId < 0 || assetId < 0 || keyId < 0) {
            return WVStatus.NotLicensed;
        }

        BaseTask task = new QueryStatusTask(drmSession, systemId, assetId, keyId);
        if ( callAsync ) {
            task.start();
        } else {
            task.run();
        }
        return WVStatus.OK;
    }

    private WVStatus startNowOnline(boolean callAsync) {
        if (drmSession == null || !drmSession.isInitialized()) {
            return WVStatus.NotInitialized;
        }

        BaseTask task = new NowOnlineTask(drmSession);
        if ( callAsync ) {
            task.start();
        } else {
            task.run();
        }
        return WVStatus.OK;
    }

    private WVStatus startRequestLicense(String assetPath, boolean callAsync) {
        if (drmSession == null || !drmSession.isInitialized()) {
            return WVStatus.NotInitialized;
        }

        BaseTask task = new LicenseRequestTask(drmSession, assetPath);
        if ( callAsync ) {
            task.start();
        } else {
            task.run();
        }
        return WVStatus.OK;
    }

    private WVStatus startRequestLicenseByIds(long systemId, long assetId,
            long keyId, boolean callAsync) {
        if (drmSession == null || !drmSession.isInitialized()) {
            return WVStatus.NotInitialized;
        }
        // Any negative id returns NotLicensed without creating a task.
        if (systemId < 0 || assetId < 0 || keyId < 0) {
            return WVStatus.NotLicensed;
        }

        BaseTask task = new LicenseRequestTask(drmSession, systemId, assetId, keyId);
        if ( callAsync ) {
            task.start();
        } else {
            task.run();
        }
        return WVStatus.OK;
    }

    /**
     * Returns false if playback cannot start: no session (nothing to notify), session not
     * initialized, or the previous server still active. The last two send PlayFailed.
     */
    private boolean canPlay(String assetPath) {
        if (drmSession == null) {
            return false;
        }

        if (!drmSession.isInitialized()) {
            HashMap<String, Object> response = new HashMap<String, Object>();
            response.put("WVStatusKey", WVStatus.NotInitialized);
            response.put("WVAssetPathKey", assetPath);
            response.put("WVErrorKey", "Unable to play. Not initialized (wp:p)");
            drmSession.getListener().onEvent(WVEvent.PlayFailed, response);
            return false;
        }

        // A server that is no longer active may be replaced by a new play.
        if (playback != null && playback.isActive()) {
            HashMap<String, Object> response = new HashMap<String, Object>();
            response.put("WVStatusKey", WVStatus.NotPlaying);
            response.put("WVAssetPathKey", assetPath);
            response.put("WVErrorKey", "Unable to play. Previous command still being processed (wp:p)");
            drmSession.getListener().onEvent(WVEvent.PlayFailed, response);
            return false;
        }
        return true;
    }

    /**
     * Prefixes the asset root to paths without an http, https or file scheme and returns all
     * others unchanged. For example, root "/sdcard/media" plus "a.wvm" gives
     * "/sdcard/media/a.wvm", and an empty root plus "a.wvm" gives "/a.wvm".
     */
    private String resolvePath(String assetPath) {
        if (!assetPath.startsWith("http://") && !assetPath.startsWith("https://") 
                && !assetPath.startsWith("file://")) {
            // looks like a relative path. Prepend the asset root.
            if (assetRootPath.length() == 0 || assetRootPath.charAt(assetRootPath.length() - 1) != '/') {
                // A relative path must be non-empty here, since its first character is read.
                if (assetPath.charAt(0) != '/') {
                    // neither the root nor the asset path end/begin with a '/'. Add one.
                    assetPath = assetRootPath + '/' + assetPath;
                } else {
                    assetPath = assetRootPath + assetPath;
                }
            } else {
                // The root already ends with '/', so the path is appended as is: "/sdcard/media/"
                // plus "/a.wvm" gives "/sdcard/media//a.wvm".
                assetPath = assetRootPath + assetPath;
            }
        }
        return assetPath;
    }

    /**
     * Sets the asset root from the credentials, defaulting to /sdcard/media/.
     *
     * @param credentials The credentials sent in from the developer.
     */
    private void loadAssetRoot(HashMap<String, Object> credentials) {
        if (credentials.containsKey("WVAssetRootKey")) {
            // The value must be a String. It is used unchanged, and resolvePath adds the separator
            // when needed.
            assetRootPath = (String) credentials.get("WVAssetRootKey");
            return;
        }

        assetRootPath = "/sdcard/media/";
    }

    /**
     * Adds device info to a copy of the credentials object.
     *
     * @param credentials The user-provided credentials object.
     * @return The updated credentials object.
     */
    private HashMap<String, Object> buildCredentials(HashMap<String, Object> credentials)  {
        // Works on a copy so the caller's map is not modified. The device keys below overwrite any
        // caller entries with the same names.
        HashMap<String, Object> internalCredentials = new HashMap<String, Object>(credentials);
        internalCredentials.put("WVAndroidIDKey", androidId);
        internalCredentials.put("WVWifiMacKey", wifiMacAddress);
        internalCredentials.put("WVHWDeviceKey", sanitizeId(Build.DEVICE));
        internalCredentials.put("WVHWModelKey", sanitizeId(Build.MODEL));
        // The process uid is sent as a decimal string.
        int uid = android.os.Process.myUid();
        internalCredentials.put("WVUIDKey", Integer.toString(uid));
        // A caller-supplied DB path takes priority over the files-directory default.
        if (!internalCredentials.containsKey("WVAssetDBPathKey")) {
            internalCredentials.put("WVAssetDBPathKey", assetDbPath);
        }
        return internalCredentials;
    }

    /**
     * Returns the parameter with all non-alphanumeric characters removed.
     *
     * @param id A raw id string.
     * @return The id with only alphanumeric characters, or an empty string for null.
     */
    private static String sanitizeId(String id) {
        if (null == id) {
            return "";
        }
        // Everything outside ASCII letters and digits is removed, e.g. "Model X-1" becomes
        // "ModelX1".
        id = id.replaceAll("[^a-zA-Z0-9]", "");
        return id;
    }
}
