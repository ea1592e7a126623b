package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/**
 * A worker thread that unregisters an asset path.
 */
public final class UnregisterTask extends BaseTask {

   private String assetPath;

   /**
    * Initializes the thread with a session object and asset path.
    * 
    * @param session
    *           A {@linkplain Session} object.
    * @param assetPath
    *           A path to a streaming media file.
    */
   public UnregisterTask(Session session, String assetPath) {
      super(session);
      this.assetPath = assetPath;
   }

   /**
    * This method is invoked internally.
    */
   @Override
   public void run() {
      // Registered before the native call and removed on both exits, so the registry holds the
      // task only while it runs.
      TaskRegistry.getInstance().addTask(this);
      WVStatus status = WVStatus.fromCode(JNI.getInstance().unregisterAsset(getSessionId(),
            hashCode(), assetPath));
      // Only a failure dispatches Unregistered here, with the path so the listener can tell which
      // asset failed.
      if (status != WVStatus.OK) {
         HashMap<String, Object> params = new HashMap<String, Object>();
         params.put("WVAssetPathKey", assetPath);
         dispatchEvent(WVEvent.Unregistered, status, null, params);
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
      return WVEvent.Unregistered;
   }

}
