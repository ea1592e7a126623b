package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVEventListener;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/**
 * Base class for task objects
 */
public abstract class BaseTask extends Thread {

   /**
    * The session that owns this task.
    */
   protected Session session;

   /**
    * Initializes this task with a session.
    * 
    * @param session
    *           The session that owns this task.
    */
   public BaseTask(Session session) {
      this.session = session;
   }

   /**
    * Optional hook; does nothing by default.
    */
   protected void onStart() {
   }

   /**
    * Responds to network connection state changes; does nothing by default.
    * 
    * @param available
    *           True if a connection is available; otherwise false.
    */
   protected void onConnectionChanged(boolean available) {
   }

   /**
    * Resolves the event for the specified command and its status.
    * 
    * @param command
    *           The associated command code.
    * @param status
    *           The command status.
    * @return An event identifier.
    */
   protected abstract WVEvent eventFor(Command command, WVStatus status);

   /**
    * Sends an event with the given status to the session's listener.
    * 
    * @param event
    *           An event identifier.
    * @param status
    *           A status identifier.
    * @param error
    *           An error message, or null.
    * @param params
    *           A collection of additional parameters, or null.
    */
   protected final void dispatchEvent(WVEvent event, WVStatus status, String error,
         HashMap<String, Object> params) {
      // A null map is replaced so the status can always be added. A map passed in by the caller is
      // modified in place.
      if (params == null)
         params = new HashMap<String, Object>();
      // The status is always present; the error is added only when non-empty.
      params.put("WVStatusKey", status);
      if (error != null && error.length() > 0)
         params.put("WVErrorKey", error);
      WVEventListener listener = session.getListener();
      // After terminate the listener is null, so the event is dropped, but onFinished still runs.
      if (listener != null) {
         listener.onEvent(event, params);
      }
      // Runs after every dispatch, success or failure. The license tasks rely on it to end their
      // 120 s wait.
      onFinished();
   }

   /**
    * Called after an event has been dispatched; does nothing by default.
    */
   protected void onFinished() {
   }

   public final int getSessionId() {
      // Reads the session each call, so this is 0 before open and after terminate.
      return session.getSessionId();
   }

   protected final boolean isNetworkAvailable() {
      return session.isNetworkAvailable();
   }
}
