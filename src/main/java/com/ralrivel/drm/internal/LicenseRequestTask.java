package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/**
 * A worker thread that requests a license for a single asset.
 */
public final class LicenseRequestTask extends MediaLoader {

   private String assetPath;

   private long systemId;

   private long assetId;

   private long keyId;

   private String fallbackPath;

   private volatile boolean finished;

   /**
    * Initializes the thread with a session object and asset path.
    * 
    * @param session
    *           A {@linkplain Session} object.
    * @param assetPath
    *           An asset path.
    */
   public LicenseRequestTask(Session session, String assetPath) {
      super(session);
      this.assetPath = assetPath;
      this.fallbackPath = "";
      this.finished = false;
   }

   /**
    * Initializes the thread with a session object and asset identifiers.
    * 
    * @param session
    *           A {@linkplain Session} object.
    * @param systemId
    *           A system identifier.
    * @param assetId
    *           An asset identifier.
    * @param keyId
    *           A key identifier.
    */
   public LicenseRequestTask(Session session, long systemId, long assetId, long keyId) {
      super(session);
      this.systemId = systemId;
      this.assetId = assetId;
      this.keyId = keyId;
      this.assetPath = "";
      this.fallbackPath = "";
      this.finished = false;
   }

   /**
    * This method is invoked internally.
    */
   @Override
   public void run() {
      TaskRegistry.getInstance().addTask(this);
      // A non-empty path is first resolved to ids by the native layer; the id constructor's empty
      // path skips the lookup. assetPath must not be null.
      if (assetPath.length() > 0) {
         String[] results = JNI.getInstance().queryAssetStrings(getSessionId(),
               hashCode(), assetPath);
         // A null or one-element result means the native call failed; it is reported as
         // OutOfMemoryError.
         if (results == null || results.length < 2) {
            dispatchEvent(WVEvent.LicenseRequestFailed, WVStatus.OutOfMemoryError,
                  "JNI call failed( rlt:r)", getEventParams());
            TaskRegistry.getInstance().removeTask(this);
            return;
         }
         // Two to four entries hold a status code in slot 0 and a message in slot 1, not an asset
         // record.
         if (results.length < 5) {
            dispatchEvent(WVEvent.LicenseRequestFailed,
                  WVStatus.fromCode(Integer.parseInt(results[0])), results[1],
                  getEventParams());
            TaskRegistry.getInstance().removeTask(this);
            return;
         }
         // A zero flag leaves the ids unchanged, which is 0 for the path constructor.
         if (Integer.parseInt(results[1]) != 0) {
            systemId = Long.parseLong(results[2]);
            assetId = Long.parseLong(results[3]);
            keyId = Long.parseLong(results[4]);
         }
      }

      // When all three ids are 0, the content is fetched by path with fallbackPath, which is
      // always empty here. Any nonzero id refreshes the license instead.
      if (systemId == 0 && assetId == 0 && keyId == 0)
         fetchContent(assetPath, fallbackPath);
      else
         refreshLicense(assetPath, systemId, assetId, keyId);

      int counter = 0;
      // Waits at most 1200 x 100 ms = 120 s for onFinished. An interrupt only ends the current
      // sleep.
      while (counter < 1200 && !finished) {
         try {
            Thread.sleep(100);
         } catch (InterruptedException ie) {
         }
         counter++;
      }
      if (isLicenseRequested())
         endCommand(assetPath, Command.RequestLicense);
      TaskRegistry.getInstance().removeTask(this);
   }

   /**
    * Resolves a command and command status to an event
    */
   @Override
   protected WVEvent eventFor(Command command, WVStatus status) {
      if (status == WVStatus.OK)
         return WVEvent.LicenseReceived;
      else
         return WVEvent.LicenseRequestFailed;
   }

   /**
    * This method is invoked internally.
    */
   @Override
   protected HashMap<String, Object> getEventParams() {
      HashMap<String, Object> params = new HashMap<String, Object>();
      if (assetPath != null && assetPath.length() > 0) {
         params.put("WVAssetPathKey", assetPath);
         if (assetPath.startsWith("http"))
            params.put("WVAssetTypeKey", 2);
         else
            params.put("WVAssetTypeKey", 1);
      }
      // Unlike NowOnlineTask, the ids are added even without a path, and a non-null map is always
      // returned.
      if (systemId != 0 || assetId != 0 || keyId != 0) {
         params.put("WVSystemIDKey", systemId);
         params.put("WVAssetIDKey", assetId);
         params.put("WVKeyIDKey", keyId);
      }
      return params;
   }

   /**
    * This method is invoked internally.
    */
   @Override
   protected void onFinished() {
      // Ends the wait loop in run; dispatchEvent calls this after every event.
      finished = true;
   }

}
