/*
 * Checked exception declared by the SR uploader contract; it carries a message, a wrapped cause,
 * or both, through its three constructors.
 */
package com.vmware.ph.support.client.api;

public class SrUploadConnectionException extends Exception {
   private static final long serialVersionUID = 3895314454972896863L;

   public SrUploadConnectionException(final String message) {
      super(message);
   }

   public SrUploadConnectionException(final Exception e) {
      super(e);
   }

   public SrUploadConnectionException(final String message, final Exception e) {
      super(message, e);
   }
}
