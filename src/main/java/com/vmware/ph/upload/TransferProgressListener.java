package com.vmware.ph.upload;

/**
 * Keeps the number of bytes of one upload that the server has been sent so far; an upload that
 * is tried again resumes from it where its protocol allows.
 */
public class TransferProgressListener {

   /**
    * Volatile, so a value written by the upload thread shows in other threads.
    */
   private volatile long uploadProgress;

   /**
    * The argument is the total sent so far, not an increment.
    */
   public void notifyForTransferProgressUpdate(final long bytesTransferred) {
      uploadProgress = bytesTransferred;
   }

   public long getUploadProgress() {
      return uploadProgress;
   }
}
