package com.vmware.ph.upload.exception;

/**
 * Checked exception for an upload that the server did not complete.
 */
public class UploadFailedException extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * Checked, so callers of an upload must catch or declare it.
    */
   public UploadFailedException(final String message) {
      super(message);
   }

   public UploadFailedException(final String message, final Throwable cause) {
      super(message, cause);
   }
}
