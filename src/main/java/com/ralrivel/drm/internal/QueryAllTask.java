package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

/**
 * A worker thread that queries the status of all assets.
 */
public final class QueryAllTask extends BaseTask {

   /**
    * Initializes the thread with a session object.
    * 
    * @param session
    *           A {@linkplain Session} object.
    */
   public QueryAllTask(Session session) {
      super(session);
   }

   /**
    * This method is invoked internally.
    */
   @Override
   public void run() {
      TaskRegistry.getInstance().addTask(this);

      // Only the status of starting the query is checked; on OK this method dispatches nothing.
      WVStatus status = WVStatus.fromCode(JNI.getInstance().queryAllAssets(
            getSessionId(), hashCode()));
      if (status != WVStatus.OK) {
         // This event is used twice, once for errors, and the end of the list.
         dispatchEvent(WVEvent.EndOfList, status, null, null);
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

      // Only QueryAllEndOfList ends the list; every other command maps to a QueryStatus event.
      if (command == Command.QueryAllEndOfList) {
         return WVEvent.EndOfList;
      } else {
         return WVEvent.QueryStatus;
      }
   }

}
