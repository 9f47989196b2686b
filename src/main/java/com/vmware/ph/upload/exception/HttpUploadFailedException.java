package com.vmware.ph.upload.exception;

/**
 * The web file site did not accept the uploaded file.
 */
public class HttpUploadFailedException extends UploadFailedException {
   private static final long serialVersionUID = 1L;

   /**
    * The only constructor takes a cause; null is allowed and leaves getCause null.
    */
   public HttpUploadFailedException(final String message, final Throwable cause) {
      super(message, cause);
   }
}
