package com.vmware.ph.upload.exception;

/**
 * A failure reported by an FTP server.
 */
public class FtpException extends UploadFailedException {
   private static final long serialVersionUID = 1L;

   /**
    * As an UploadFailedException, it is also caught by handlers of that type.
    */
   public FtpException(final String message) {
      super(message);
   }
}
