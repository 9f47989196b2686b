package com.vmware.ph.exceptions;

import org.slf4j.Logger;

/**
 * Trace logging of entering and leaving a method.
 */
public final class Exceptions {

   /**
    * Static helpers only.
    */
   private Exceptions() {
   }

   /**
    * The input is logged as given, and is formatted only when trace is enabled.
    */
   public static void traceEnteringWithInput(final Logger log, final String input) {
      log.trace("Entering with input: {}", input);
   }

   public static void traceExiting(final Logger log) {
      log.trace("Exiting");
   }
}
