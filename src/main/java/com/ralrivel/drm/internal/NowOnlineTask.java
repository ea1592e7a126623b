/*
 * Asks the native layer for a list of assets and requests a license for each one in turn. A null
 * or short reply becomes an EndOfList event carrying an error status. Otherwise the reply is read
 * as records of five strings: a path, a flag, and three ids. Each record is handled and then
 * waited on until onFinished fires, before the next record starts. The fields hold the current
 * record, so getEventParams reports the asset being processed.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/**
 * A worker thread that requests a license for each asset returned by the
 * native layer.
 */
public final class NowOnlineTask extends MediaLoader {

   private String assetPath;

   private long systemId;

   private long assetId;

   private long keyId;

   private String fallbackPath = "";

   /**
    * Volatile because the loop in run polls this flag while onFinished may set it from another
    * thread.
    */
   private volatile boolean finished = false;

   /**
    * Initializes the thread with a session object.
    * 
    * @param session
    *           A {@linkplain Session} object.
    */
   public NowOnlineTask(Session session) {
      super(session);
   }

   /**
    * This method is invoked internally.
    */
   @Override
   public void run() {
      TaskRegistry.getInstance().addTask(this);
      String[] results = JNI.getInstance().queryAssetList(getSessionId(),
            hashCode());
      if (results == null || results.length < 2) {
         dispatchEvent(WVEvent.EndOfList, WVStatus.OutOfMemoryError,
               "JNI call failed( rlt:r)", null);
         TaskRegistry.getInstance().removeTask(this);
      } else {
         WvLog.warn("NowOnlineTask: results = " + results.length);
         // A reply with fewer than five entries holds a status code in results[0] and an error
         // message in results[1].
         if (results.length < 5) {
            dispatchEvent(WVEvent.EndOfList,
                  WVStatus.fromCode(Integer.parseInt(results[0])), results[1], null);
            TaskRegistry.getInstance().removeTask(this);
         } else {
            for (int i = 0; i < results.length; i += 5) {
               // Drops a trailing partial record; for example, with 12 entries, records start at 0
               // and 5, and the last 2 entries are ignored.
               if (results.length - i >= 5) {
                  // Reset for each record so that a dispatch from the previous asset does not end
                  // this wait early.
                  finished = false;
                  assetPath = results[i + 0];
                  if (Integer.parseInt(results[i + 1]) != 0) {
                     systemId = Long.parseLong(results[i + 2]);
                     assetId = Long.parseLong(results[i + 3]);
                     keyId = Long.parseLong(results[i + 4]);
                     refreshLicense(assetPath, systemId, assetId, keyId);
                  } else {
                     // Zeroes the ids so getEventParams leaves out the ID keys for a path-only
                     // asset.
                     systemId = assetId = keyId = 0;
                     fetchContent(assetPath, fallbackPath);
                  }
                  int counter = 0;
                  // Waits at most 1200 × 100 ms, about 120 seconds; an interrupt is swallowed and
                  // counts as one tick.
                  while (counter < 1200 && !finished) {
                     try {
                        Thread.sleep(100);
                     } catch (InterruptedException ie) {
                     }
                     counter++;
                  }
                  if (isLicenseRequested())
                     endCommand(assetPath, Command.RequestLicense);
               }
            }
            dispatchEvent(WVEvent.EndOfList, WVStatus.OK, null, null);
            TaskRegistry.getInstance().removeTask(this);
         }
      }
   }

   /**
    * Resolves a command and command status to an event
    */
   @Override
   protected WVEvent eventFor(Command command, WVStatus status) {
      if (status == WVStatus.OK) {
         return WVEvent.LicenseReceived;
      } else {
         return WVEvent.LicenseRequestFailed;
      }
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
         if (systemId != 0 || assetId != 0 || keyId != 0) {
            params.put("WVSystemIDKey", systemId);
            params.put("WVAssetIDKey", assetId);
            params.put("WVKeyIDKey", keyId);
         }
         return params;
      }
      // With no path it returns null, and dispatchEvent then builds an empty map itself.
      return null;
   }

   /**
    * This method is invoked internally.
    */
   @Override
   protected void onFinished() {
      finished = true;
   }

}
