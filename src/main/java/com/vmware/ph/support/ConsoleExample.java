/*
 * Reads a file path, an SR number and a server URL from command-line options, and uploads the
 * file's contents to that SR on the given server. It waits for the upload to finish before
 * printing success. main collects the options with getOptionValue and stops once validateInput has
 * printed usage for a blank value. Otherwise it opens the file and passes the stream to
 * customerServerUsage.
 */
package com.vmware.ph.support;

import com.vmware.ph.support.client.api.SrUploadConnectionException;
import com.vmware.ph.support.client.api.SrUploader;
import com.vmware.ph.support.client.api.impl.SrUploaderFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;

public class ConsoleExample {

   public static void main(final String[] args) throws FileNotFoundException, SrUploadConnectionException, InterruptedException, ExecutionException {

      final String fileName = getOptionValue("-f", args);
      final String srNumber = getOptionValue("-sr", args);
      final String serverUrl = getOptionValue("-h", args);

      // Only the file name and SR number are checked; a missing -h leaves serverUrl null, and it
      // is passed on unchanged.
      if (!validateInput(fileName, srNumber)) {
         return;
      }
      InputStream stream = new FileInputStream(fileName);
      // The remote name keeps only the last path element, so "-f /tmp/logs/a.tgz" is sent as
      // "a.tgz".
      final String targetName = new File(fileName).getName();

      customerServerUsage(targetName, stream, srNumber, serverUrl);
      System.out.println("Sent Successfully!");
   }

   private static void customerServerUsage(final String targetFileName, InputStream stream, final String srNumber, final String serverUrl) throws FileNotFoundException, SrUploadConnectionException, InterruptedException, ExecutionException {
      final SrUploader srUploader = SrUploaderFactory.getSrUploaderForCustomerServer(null, serverUrl, null);

      final Future<?> f = srUploader.attachStreamToSr(targetFileName, stream, srNumber);
      // get() blocks until the upload ends; a failed upload leaves main as an ExecutionException
      // and the success line is not printed.
      f.get();
   }

   private static boolean validateInput(final String fileName, final String srNumber) {
      boolean isValid = true;
      // Both checks always run, so every missing value is reported before the single usage
      // message.
      if (StringUtils.isBlank(fileName)) {
         System.out.println("A file name must be specified.");
         isValid = false;
      }
      if (StringUtils.isBlank(srNumber)) {
         System.out.println("The SR# must be specified.");
         isValid = false;
      }
      if (!isValid) {
         System.out.println("\nUsage: \n java -jar ph-gss-uploader.jar -f < file name> -sr <SR#> -h <api server url with context path>\n");
      }
      return isValid;
   }

   private static String getOptionValue(final String option, final String[] args) {
      String value = null;
      // The break makes the first occurrence win: "-sr 1 -sr 2" yields "1". A flag in last
      // position with nothing after it gives null.
      for (int i = 0; i < args.length; i++) {
         if (option.equals(args[i])) {
            if (i < (args.length - 1)) {
               value = args[i + 1];
               break;
            }
         }
      }
      return value;
   }
}
