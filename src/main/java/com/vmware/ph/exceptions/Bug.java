package com.vmware.ph.exceptions;

/**
 * Unchecked exception for a state that the code does not expect to reach.
 */
public class Bug extends RuntimeException {
   private static final long serialVersionUID = 1L;

   /**
    * Unchecked, so it can leave methods such as HttpClientSetup.createHttpClientBuilder that have
    * no throws clause.
    */
   public Bug(final String message) {
      super(message);
   }

   public Bug(final String message, final Throwable cause) {
      super(message, cause);
   }
}
