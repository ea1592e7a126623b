/*
 * Bridges Java and a native library through a single shared instance. Its public final wrappers
 * pass their arguments unchanged to private native methods for sessions, credentials, secure
 * storage, commands, decryption, asset queries, license refresh and HTTP results. The three
 * non-native public methods run the other way. reportEventCallback and keyReceivedCallback look up
 * the BaseTask in TaskRegistry by session id and task hash and hand it an event or a start signal.
 * httpRequestCallback creates a DrmHttpRequest. A task that is not registered gets nothing: its
 * event is logged as a warning and dropped.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class JNI 
{
  /**
   * Created by the first getInstance call and then reused for every later call.
   */
  private static JNI instance = null;
  
  private JNI() { }
  
  public static JNI getInstance() 
  {
    if ( instance == null )
    {
      instance = new JNI();
    }
    return instance;
  }
  
  private native int gsid();
  public final int getSessionId()
  {
    return gsid();
  }

  private native void rsid(int id);
  public final void releaseSession(int id)
  {
    rsid(id);
  }
  
  private native int gn(int id, int type);
  public final int getNonce(int id, int type)
  {
    return gn(id, type);
  }
  
  private native String[] uc(int sessionId, String drmServerUrl, String assetDbPath, String portalKey,
                           String caUserData, String deviceId, String streamId, int licenseType,
                           String androidId, String wifiMac, String hwDevice,
                           String hwModel, String uid, String identifier);
  public final String[] updateCredentials(int sessionId, String drmServerUrl, String assetDbPath,
                                          String portalKey, String caUserData, String deviceId,
                                          String streamId, int licenseType, String androidId,
                                          String wifiMac, String hwDevice, String hwModel,
                                          String uid, String identifier)
  {
    return uc(sessionId, drmServerUrl, assetDbPath, portalKey, caUserData, deviceId,
              streamId, licenseType, androidId, wifiMac, hwDevice,
              hwModel, uid, identifier);
  }
  
  private native int ss(String value);
  public final int secureStore(String value)
  {
    return ss(value);
  }
  
  private native String sr();
  public final String secureRetrieve()
  {
    return sr();
  }
  
  private native String[] os(int taskId, int id, String path, int commandId, boolean networkAvailable);
  /**
   * NativeTask reads the returned array as a numeric status string followed by a message.
   */
  public final String[] beginCommand(int taskId, int id, String path, int commandId, boolean networkAvailable)
  {
    return os(taskId, id, path, commandId, networkAvailable);
  }
  
  private native String[] cs(int taskId, int id, String path, int commandId);
  /**
   * Returns the same status-and-message array shape as beginCommand.
   */
  public final String[] endCommand(int taskId, int id, String path, int commandId)
  {
    return cs(taskId, id, path, commandId);
  }
  
  private native String[] d(int taskId, int id, ByteBuffer inBuf, int length);
  /**
   * NativeTask calls this with its session id and its own hashCode as taskId and id.
   */
  public final String[] decrypt(int taskId, int id, ByteBuffer inBuf, int length)
  {
    return d(taskId, id, inBuf, length);
  }

  /**
   * Shares its name with the no-argument sr above; Java tells the two natives apart by their
   * parameter lists.
   */
  private native int sr(int taskId, int type, int[] outBuf);
  public final int adjustRange(int taskId, int type, int[] outBuf)
  {
    return sr(taskId, type, outBuf);
  }

  private native void gms(int taskId, int id, int[] outBuf);
  /**
   * Returns nothing, so the media size comes back only through outBuf.
   */
  public final void getMediaSize(int taskId, int id, int[] outBuf)
  {
    gms(taskId, id, outBuf);
  }

  private native int ra(int taskId, int id, String value);
  public final int registerAsset(int taskId, int id, String value)
  {
    return ra(taskId, id, value);
  }
  
  private native int ua(int taskId, int id, String value);
  public final int unregisterAsset(int taskId, int id, String value)
  {
    return ua(taskId, id, value);
  }
  
  private native int rl(int taskId, int id, long systemId, long assetId, long keyId);
  public final int refreshLicense(int taskId, int id, long systemId, long assetId, long keyId)
  {
    return rl(taskId, id, systemId, assetId, keyId);
  }
 
  private native int qa(int taskId, int id, String assetPath, long systemId, long assetId, long keyId);
  public final int queryAsset(int taskId, int id, String assetPath, long systemId, long assetId, long keyId)
  {
    return qa(taskId, id, assetPath, systemId, assetId, keyId);
  }
  
  private native int qas(int taskId, int id);
  public final int queryAllAssets(int taskId,int id)
  {
    return qas(taskId,id);
  }
  
  private native String[] qra(int taskId, int id, String assetPath);
  public final String[] queryAssetStrings(int taskId, int id, String assetPath)
  {
    return qra(taskId, id, assetPath);
  }
  
  private native String[] qras(int taskId, int id);
  public final String[] queryAssetList(int taskId, int id)
  {
    return qras(taskId, id);    
  }
  
  private native int hhr(int requestId, String response);
  public final int handleHttpResponse(int requestId, String response)
  {
    return hhr(requestId, response);
  }
  
  private native void hhe(int status, int requestId, String message);
  public final void handleHttpError(int status, int requestId, String message)
  {
    hhe(status, requestId, message);
  }

  private native boolean ir();
  public final boolean isRooted()
  {
    return ir();
  }
  
  private native void da(String str);
  public final void deleteAssetDB(String str)
  {
    da(str);
  }
  
  /**
   * Turns a native status report into a task event. It finds the task by session id and task hash,
   * gathers the optional fields into extras, and tells the task whether the content is encrypted.
   * It then dispatches the event that eventFor picks for the command and status.
   */
  public void reportEventCallback(int sessionId, int taskHash, int commandId,
                                  int statusCode, String assetPath,
                                  boolean isEncrypted, int licenseType,
                                  boolean includeAssetInfo, long systemId, long assetId,
                                  long keyId, boolean includeDurations,
                                  long reservedDuration, long purchaseRemaining,
                                  long licenseRemaining, long playbackElapsed, String message)
  {    
    BaseTask task = TaskRegistry.getInstance().findTask(sessionId, taskHash);
    if (task == null)
    {
      WvLog.warn("No task associated with event " + commandId + "-" + statusCode + "-"
                 + sessionId + "-" + taskHash + ", " + message + " (hd:rec)");
      TaskRegistry.getInstance().toString();
      return;
    }
    // commandId is mapped to a Command here, and statusCode to a WVStatus further down.
    Command command = Command.fromId(commandId);

    HashMap<String, Object> extras = new HashMap<String, Object>();
    // The include flags decide which groups of values go into extras. Values in a group that is
    // left out are ignored.
    if (includeDurations)
    {      
      extras.put("WVLicenseDurationRemainingKey", licenseRemaining);
      extras.put("WVPurchaseDurationRemainingKey", purchaseRemaining);
      extras.put("WVPlaybackElapsedTimeKey", playbackElapsed);
    }
    if (includeAssetInfo)
    {
      extras.put("WVSystemIDKey", systemId);
      extras.put("WVAssetIDKey", assetId);
      extras.put("WVKeyIDKey", keyId);
      extras.put("WVIsEncryptedKey", isEncrypted);
    }
    // assetPath must not be null. An empty path adds neither the path nor the asset type.
    if (assetPath.length() > 0)
    {
      extras.put("WVAssetPathKey", assetPath);
      // The prefix test also matches "https", so both schemes count as remote.
      if (assetPath.startsWith("http"))
      {
        extras.put("WVAssetTypeKey", 2); // remote (http) asset
      }
      else
      {
        extras.put("WVAssetTypeKey", 1); // local asset
      }
    }
    // Only license types 1 to 3 are passed on; 0 or any other value is left out.
    if (licenseType > 0 && licenseType <= 3)
    {
      extras.put("WVLicenseTypeKey", licenseType);
    }
    // Runs before dispatchEvent, so the task knows whether the content is encrypted when it
    // handles the event.
    task.onConnectionChanged(isEncrypted);
    
    WVStatus status = WVStatus.fromCode(statusCode);
    task.dispatchEvent(task.eventFor(command, status), status, message, extras);
  }
  
  public void httpRequestCallback(int id, String cmd, String arg)
  {
    // The new request object is not kept here.
    new DrmHttpRequest(id, cmd, arg);
  }

  public void keyReceivedCallback(int sessionId, int taskHash)
  {
    // Uses the same session-and-hash lookup as reportEventCallback, and drops the signal with a
    // warning when no task matches.
    BaseTask task = TaskRegistry.getInstance().findTask(sessionId, taskHash);
    if (task == null)
    {
      WvLog.warn("No task associated with event " + sessionId + "-" + taskHash + " (hd:krc)");
      TaskRegistry.getInstance().toString();
      return;
    }
    task.onStart();
  }
}
