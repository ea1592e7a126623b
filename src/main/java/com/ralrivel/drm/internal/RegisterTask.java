package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/**
 * A worker thread that registers an asset path.
 */
public final class RegisterTask extends BaseTask {

   private String assetPath;

   /**
    * Initializes the thread with a session object and asset path.
    * 
    * @param session
    *           A {@linkplain Session} object.
    * @param assetPath
    *           A path to a streaming media file.
    */
   public RegisterTask(Session session, String assetPath) {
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
      WVStatus status = WVStatus.fromCode(JNI.getInstance().registerAsset(
            getSessionId(), this.hashCode(), assetPath));
      // Only a failure dispatches Registered here, with the path so the listener can tell which
      // asset failed.
      if (status != WVStatus.OK) {
         HashMap<String, Object> params = new HashMap<String, Object>();
         params.put("WVAssetPathKey", assetPath);
         dispatchEvent(WVEvent.Registered, status, null, params);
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
      return WVEvent.Registered;
   }

}
