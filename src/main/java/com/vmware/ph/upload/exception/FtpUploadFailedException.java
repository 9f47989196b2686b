package com.vmware.ph.upload.exception;

/**
 * The FTP server did not store the uploaded file.
 */
public class FtpUploadFailedException extends FtpException {
   private static final long serialVersionUID = 1L;

   /**
    * Caught by handlers of FtpException as well as of UploadFailedException.
    */
   public FtpUploadFailedException(final String message) {
      super(message);
   }
}
