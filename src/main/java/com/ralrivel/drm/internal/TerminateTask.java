package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

/**
 * A worker thread that reports termination and terminates the session.
 */
public final class TerminateTask extends BaseTask {

   /**
    * Initializes the thread with a session object.
    * 
    * @param session
    *           A {@linkplain Session} object.
    */
   public TerminateTask(Session session) {
      super(session);
   }

   /**
    * This method is invoked internally.
    */
   @Override
   public void run() {
      // Must come before terminate, which clears the listener; otherwise this event would be
      // dropped.
      dispatchEvent(WVEvent.Terminated, WVStatus.OK, null, null);
      session.terminate();
   }

   /**
    * Resolves a command and command status to an event
    */
   @Override
   protected WVEvent eventFor(Command command, WVStatus status) {
      return WVEvent.Terminated;
   }

}
