package com.ralrivel.drm.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralrivel.drmapi.android.WVEventListener;

/**
 * Holds the state of a native DRM session.
 */
public final class Session {

   /**
    * Indicates if the session is initialized.
    */
   private boolean initialized = false;

   /**
    * The activity listener to receive status events.
    */
   private WVEventListener listener;

   /**
    * Indicates the connectivity state for the assigned context.
    */
   private ConnectivityManager connectivityManager;

   /**
    * The active session identifier, set when the session is opened.
    */
   private int sessionId;

   /**
    * The pending session identifier, assigned by the native layer.
    */
   private int newSessionId;

   /**
    * The application info, read from the context that owns this session.
    */
   private ApplicationInfo appInfo;

   /**
    * The media player connection timeout in milliseconds; -1 means none has been set.
    * setConnectionTimeout ignores negatives, so once set it never returns to -1.
    */
   private int connectionTimeout = -1;

   /**
    * Initializes a session with a activity listener and a context.
    * 
    * @param listener
    *           An activity listener to receive status events.
    * @param context
    *           An context for the session to use to access resources or create
    *           java-level in dependent objects
    * 
    */
   public Session(WVEventListener listener, Context context) {
      // The native id is only held as pending here; getSessionId returns 0 until open() activates
      // it.
      this.newSessionId = JNI.getInstance().getSessionId();
      this.initialized = false;
      this.listener = listener;
      connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
      appInfo = context.getApplicationInfo();
   }

   /**
    * Releases only the active id. The listener is cleared, so later events are silently dropped,
    * and newSessionId is kept.
    */
   public void terminate() {
      JNI.getInstance().releaseSession(sessionId);
      initialized = false;
      sessionId = 0;
      listener = null;
   }

   /**
    * Indicates if this session is initialized.
    * 
    * @return True if the session is initialized; otherwise false (default =
    *         false).
    */
   public synchronized boolean isInitialized() {
      return initialized;
   }

   /**
    * Activates the pending session identifier and marks this session as
    * initialized.
    */
   public synchronized void open() {
      // Because terminate does not clear newSessionId, calling open again reactivates the same
      // native id.
      sessionId = newSessionId;
      initialized = true;
   }


   public synchronized WVEventListener getListener() {
      return listener;
   }


   /**
    * Returns the application info associated with the context used to create
    * this session.
    * 
    * @return An ApplicationInfo structure.
    */
   public synchronized ApplicationInfo getAppInfo() {
      return appInfo;
   }

   /**
    * Returns the session identifier associated with this session.
    * 
    * @return The session identifier for this session.
    */
   public synchronized int getSessionId() {
      return sessionId;
   }

   public synchronized int getNewSessionId() {
         return newSessionId;
      }

   public void setConnectionTimeout(int timeout) {
      if (timeout >= 0)
         connectionTimeout = timeout;
   }

   public int getConnectionTimeout() {
      return connectionTimeout;
   }

   /**
    * True only when an active network exists and reports itself connected.
    */
   public boolean isNetworkAvailable() {
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo != null && networkInfo.isConnected())
         return true;
      else
         return false;
   }

   /**
    * Returns the state of this session as a string.
    * 
    * @return The session state as a multiple line string.
    */
   @Override
   public String toString() {
      String returned = "\n===== Session =====";

      returned += "\nSession::isInitialized = " + initialized;
      // Shows the active id, so it reads 0x0 before open and after terminate.
      returned += "\nSession::mId = 0x" + Integer.toHexString(sessionId);
      returned += "\n===================";

      return (returned);
   }

   private static int instanceCount = 0;

   public static void incrementInstances() {
      instanceCount++;
   }

   /*
    * Load the WVphoneAPI library
    */
   static {
      // Runs once when the class is initialized, before any Session is constructed.
      try {
         System.loadLibrary("WVphoneAPI");
      } catch (Exception | UnsatisfiedLinkError ll) {
         String s = "Load library:" + ll.getMessage();
         WvLog.error(s);
      }
   }

}
