package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/**
 * A worker thread that queries the status of a single asset.
 */
public final class QueryStatusTask extends BaseTask {

   private String assetPath;

   private long systemId;

   private long assetId;

   private long keyId;

   /**
    * Initializes the thread with a session object and asset path.
    * 
    * @param session
    *           A {@linkplain Session} object.
    * @param assetPath
    *           An asset path.
    */
   public QueryStatusTask(Session session, String assetPath) {
      super(session);
      this.assetPath = assetPath;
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
   public QueryStatusTask(Session session, long systemId, long assetId, long keyId) {
      super(session);
      this.systemId = systemId;
      this.assetId = assetId;
      this.keyId = keyId;
      // An empty path marks an id-based query and keeps assetPath non-null for the native call and
      // the error params.
      this.assetPath = "";
   }

   /**
    * This method is invoked internally.
    */
   @Override
   public void run() {
      TaskRegistry.getInstance().addTask(this);
      // The task is registered before the native call and removed on both exits; its hashCode goes
      // with the call.
      WVStatus status = WVStatus.fromCode(JNI.getInstance().queryAsset(getSessionId(),
            hashCode(), assetPath, systemId, assetId, keyId));
      // Only a failure is dispatched here, carrying the path; success sends no event from this
      // method.
      if (status != WVStatus.OK) {
         HashMap<String, Object> params = new HashMap<String, Object>();
         params.put("WVAssetPathKey", assetPath);
         dispatchEvent(WVEvent.QueryStatus, status, null, params);
         TaskRegistry.getInstance().removeTask(this);
         return;
      }
      TaskRegistry.getInstance().removeTask(this);
   }

   /**
    * Resolves a command and command status to an event
    */
   @Override
   protected WVEvent eventFor(Command command, WVStatus status) {
      // Every command and status maps to QueryStatus.
      return WVEvent.QueryStatus;
   }

}
