package com.ralrivel.drm.internal;

/**
 * Represents the commands that can be handled by the asynchronous command
 * dispatcher.
 */
public enum Command {
   /**
    * Initialize the playback engine.
    */
   Initialize,
   /**
    * Terminate the playback engine.
    */
   Terminate,
   /**
    * Set credentials.
    */
   SetCredentials,
   /**
    * Play a streaming media file.
    */
   Play,
   /**
    * Stop playback.
    */
   Stop,
   /**
    * Register a streaming media file.
    */
   Register,
   /**
    * Register a streaming media file and acquire a license.
    */
   RegisterLicense,
   /**
    * Unregister a streaming media file.
    */
   Unregister,
   NowOnlineAllFirst,
   NowOnlineAll,
   NowOnlineAllEndOfList,
   /**
    * Request a license.
    */
   RequestLicense,
   /**
    * Query the status of all managed streaming media files.
    */
   QueryAll,
   /**
    * Query all status has reached the end of the status list.
    */
   QueryAllEndOfList,
   /**
    * Query the status of an asset.
    */
   Query,
   /**
    * Internal command code.
    */
   SecureStore,
   /**
    * Internal command code.
    */
   SecureRetrieve,
   /**
    * Internal command code.
    */
   Unknown;

   /**
    * Returns the Command matching the specified identifier.
    * 
    * @param commandCode
    *           A Command identifier.
    * @return The matching Command, or Unknown.
    */
   public static Command fromId(int commandCode) {
      Command result;
      // Codes 0 to 16 follow declaration order, so each code equals ordinal(). Reordering or
      // inserting constants means updating this switch too.
      switch (commandCode) {
      case 0: {
         result = Initialize;
         break;
      }
      case 1: {
         result = Terminate;
         break;
      }
      case 2: {
         result = SetCredentials;
         break;
      }
      case 3: {
         result = Play;
         break;
      }
      case 4: {
         result = Stop;
         break;
      }
      case 5: {
         result = Register;
         break;
      }
      case 6: {
         result = RegisterLicense;
         break;
      }
      case 7: {
         result = Unregister;
         break;
      }
      case 8: {
         result = NowOnlineAllFirst;
         break;
      }
      case 9: {
         result = NowOnlineAll;
         break;
      }
      case 10: {
         result = NowOnlineAllEndOfList;
         break;
      }
      case 11: {
         result = RequestLicense;
         break;
      }
      case 12: {
         result = QueryAll;
         break;
      }
      case 13: {
         result = QueryAllEndOfList;
         break;
      }
      case 14: {
         result = Query;
         break;
      }
      case 15: {
         result = SecureStore;
         break;
      }
      case 16: {
         result = SecureRetrieve;
         break;
      }
      // Any other code, including negatives, maps to Unknown; no code maps to Unknown on purpose.
      default: {
         result = Unknown;
         break;
      }
      }
      return result;
   }

}
