package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

/**
 * An exception that provides access to a {@linkplain WVStatus} code.
 */
public final class StatusException extends Exception {

   /**
    * Package-private, so classes in this package can read it directly.
    */
   WVStatus status;

   private String message;

   /**
    * Initializes a status exception object with a status code and optional
    * message.
    * 
    * @param status
    *           A status code.
    * @param message
    *           An optional error message.
    */
   public StatusException(WVStatus status, String message) {
      this.status = status;
      // The message is kept here, not passed to the superclass, so getMessage must be overridden
      // to return it; it may be null.
      this.message = message;
   }

   /**
    * Returns the status code.
    * 
    * @return The status code.
    */
   public WVStatus getStatus() {
      return status;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getMessage() {
      return message;
   }

}
