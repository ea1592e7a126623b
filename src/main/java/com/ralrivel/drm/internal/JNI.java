package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Java side of the native bridge. Each public final method passes its arguments unchanged to one
 * private native method, and native code calls back into the three *Callback methods.
 */
public class JNI 
{
  private static JNI instance = null;
  
  private JNI() { }
  
  /**
   * Creates the shared instance on the first call and returns that same object on every later
   * call.
   */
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
  
  private native String[] uc(int requestId, String portalHost, String deviceId, String keyId,
                           String drmKey, String sessionId, String streamFmtVersion, int timeout,
                           String contentId, String streamId, String userData,
                           String cookies, String credentials, String userId);
  public final String[] processRequest(int requestId, String portalHost, String deviceId,
                                       String keyId, String drmKey, String sessionId,
                                       String streamFmtVersion, int timeout, String contentId,
                                       String streamId, String userData, String cookies,
                                       String credentials, String userId)
  {
    return uc(requestId, portalHost, deviceId, keyId, drmKey, sessionId,
              streamFmtVersion, timeout, contentId, streamId, userData,
              cookies, credentials, userId);
  }
  
  private native int ss(String statusCode);
  public final int getStatusCode(String statusCode)
  {
    return ss(statusCode);
  }
  
  private native String sr();
  public final String getVersion()
  {
    return sr();
  }
  
  private native String[] os(int id, int type, String str, int nowifi, boolean isLocalFile);
  /**
   * Arguments are passed by position. taskId goes to the native id slot, id to type, port to
   * nowifi and b to isLocalFile.
   */
  public final String[] fetchStrings(int taskId, int id, String url, int port, boolean b)
  {
    return os(taskId, id, url, port, b);
  }
  
  private native String[] cs(int taskId, int id, String url, int port);
  public final String[] fetchKeyStrings(int taskId, int id, String url, int port)
  {
    return cs(taskId, id, url, port);
  }
  
  private native String[] d(int taskId, int id, ByteBuffer inBuf, int pos);
  public final String[] decrypt(int taskId, int id, ByteBuffer inBuf, int pos)
  {
    return d(taskId, id, inBuf, pos);
  }

  private native int sr(int taskId, int type, int[] outBuf);
  public final int readInts(int taskId, int type, int[] outBuf)
  {
    return sr(taskId, type, outBuf);
  }

  private native void gms(int taskId, int id, int[] outBuf);
  public final void fillIntArray(int taskId, int id, int[] outBuf)
  {
    gms(taskId, id, outBuf);
  }

  private native int ra(int taskId, int id, String value);
  public final int setStringProperty(int taskId, int id, String value)
  {
    return ra(taskId, id, value);
  }
  
  private native int ua(int taskId, int id, String value);
  public final int updateAsset(int taskId, int id, String value)
  {
    return ua(taskId, id, value);
  }
  
  private native int rl(int taskId, int id, long keepAliveDelay, long keepAliveGrace, long renewDelay);
  public final int setLimits(int taskId,int id, long keepAliveDelay, long keepAliveGrace, long renewDelay)
  {
    return rl(taskId,id, keepAliveDelay, keepAliveGrace, renewDelay);
  }
 
  private native int qa(int taskId, int id, String assetId, long uselimit, long queryType, long uilongtime);
  public final int storeAsset(int taskId, int id, String assetId, long uselimit, long queryType, long uilongtime)
  {
    return qa(taskId, id, assetId, uselimit, queryType, uilongtime);
  }
  
  private native int qas(int taskId, int id);
  public final int getAssetStatus(int taskId,int id)
  {
    return qas(taskId,id);
  }
  
  private native String[] qra(int taskId, int id, String assetId);
  public final String[] queryAssetStrings(int taskId, int id, String assetId)
  {
    return qra(taskId, id, assetId);
  }
  
  private native String[] qras(int taskId, int id);
  public final String[] queryAssetList(int taskId, int id)
  {
    return qras(taskId, id);    
  }
  
  private native int hhr(int sessionId, String keySetId);
  public final int checkDigest(int sessionId, String keySetId)
  {
    return hhr( sessionId, keySetId);
  }
  
  private native void hhe(int taskId, int sessionId, String keySetId);
  public final void setSecureValue(int taskId, int sessionId, String keySetId)
  {
    hhe(taskId, sessionId, keySetId);
  }

  private native boolean ir();
  public final boolean isReady()
  {
    return ir();
  }
  
  private native void da(String str);
  public final void deleteAsset(String str)
  {
    da(str);
  }
  
  /**
   * Native code calls this with every field flattened into primitives. The task is looked up by
   * session id plus its hashCode, so it must be in TaskRegistry before native code reports on it.
   */
  public void reportEventCallback(int sessionId, int taskHash, int commandId,
                                  int statusCode, String path,
                                  boolean encrypted, int licenseTypeId,
                                  boolean includeAssetInfo, long systemIdValue, long assetIdValue,
                                  long keyIdValue, boolean includeDurations,
                                  long reservedDuration, long purchaseRemaining,
                                  long licenseRemaining, long playbackElapsed, String message)
  {    
    BaseTask task = TaskRegistry.getInstance().findTask(sessionId, taskHash);
    // The task may already have been removed from the registry; ConnectionThread removes it when
    // run ends. A late event is logged and dropped.
    if (task == null)
    {
      WvLog.warn("No task associated with event " + commandId + "-" + statusCode + "-"
                 + sessionId + "-" + taskHash + ", " + message + " (hd:rec)");
      TaskRegistry.getInstance().toString();
      return;
    }
    Command command = Command.fromId(commandId);
    boolean isOffline = includeDurations;
    long offlineReleaseRemaining = purchaseRemaining;
    long offlineKeepAliveRemaining = licenseRemaining;
    long offlineForkRemaining = playbackElapsed;
    boolean hasExtras = includeAssetInfo;
    long systemId = systemIdValue;
    long assetId = assetIdValue;
    long keyId = keyIdValue;
    boolean isEncrypted = encrypted;
    int licenseType = licenseTypeId;
    String assetPath = path;

    HashMap<String, Object> extras = new HashMap<String, Object>();
    // Duration keys are added only when includeDurations is set. Each value is boxed as a Long
    // under the key matching its parameter: licenseRemaining, purchaseRemaining, then
    // playbackElapsed.
    if (isOffline)
    {      
      extras.put("WVLicenseDurationRemainingKey", offlineKeepAliveRemaining);
      extras.put("WVPurchaseDurationRemainingKey", offlineReleaseRemaining);
      extras.put("WVPlaybackElapsedTimeKey", offlineForkRemaining);
    }
    if (hasExtras)
    {
      extras.put("WVSystemIDKey", systemId);
      extras.put("WVAssetIDKey", assetId);
      extras.put("WVKeyIDKey", keyId);
      extras.put("WVIsEncryptedKey", isEncrypted);
    }
    if (assetPath.length() > 0)
    {
      extras.put("WVAssetPathKey", assetPath);
      if (assetPath.startsWith("http"))
      {
        extras.put("WVAssetTypeKey", 2); // remote (http) asset
      }
      else
      {
        extras.put("WVAssetTypeKey", 1); // local asset
      }
    }
    // Only license types 1 to 3 are passed on. A value of 0, a negative value or anything above 3
    // leaves the key out.
    if (licenseType > 0 && licenseType <= 3)
    {
      extras.put("WVLicenseTypeKey", licenseType);
    }
    // Runs before dispatchEvent, so the task has the encryption flag before listeners get the
    // event.
    task.onConnectionChanged(isEncrypted);
    
    WVStatus status = WVStatus.fromCode(statusCode);
    task.dispatchEvent(task.eventFor(command, status), status, message, extras);
  }
  
  /**
   * No reference to the request is kept here, so any work it does has to start in its constructor.
   */
  public void httpRequestCallback(int id, String cmd, String arg)
  {
    new DrmHttpRequest(id, cmd, arg);
  }

  /**
   * Uses the same lookup as reportEventCallback; a missing task is only logged, and onStart is not
   * called.
   */
  public void keyReceivedCallback(int sessionId, int taskHash)
  {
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
