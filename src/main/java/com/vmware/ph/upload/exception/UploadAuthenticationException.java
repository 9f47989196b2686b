package com.vmware.ph.upload.exception;

/**
 * The upload server refused the credentials, or the login could not be sent.
 */
public class UploadAuthenticationException extends UploadFailedException {
   private static final long serialVersionUID = 1L;

   /**
    * Without a cause, getCause returns null; the other form keeps the underlying exception.
    */
   public UploadAuthenticationException(final String message) {
      super(message);
   }

   public UploadAuthenticationException(final String message, final Throwable cause) {
      super(message, cause);
   }
}
