/*
 * Checks how AbstractUploader retries a failed upload. A subclass throws from uploadOverride for a
 * set number of tries and records the text that each try read. The tests can then see whether
 * every retry got the whole stream again, and how many tries run before the failure reaches the
 * caller.
 */
package com.vmware.ph.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.vmware.ph.common.net.ProxySettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class AbstractUploaderTest {

   /**
    * Fails its first tries, and keeps what each try read.
    */
   private static class FailingUploader extends AbstractUploader {
      /**
       * Holds one entry for each uploadOverride call, in call order.
       */
      private final List<String> reads = new ArrayList<>();
      private int failures;

      FailingUploader(final int failures, final int maxResumesBeforeFailure) {
         // Only maxResumesBeforeFailure varies between tests; the other arguments are fixed.
         super("ftp", "localhost", 21, "user", "password", 1, ProxySettings.NO_PROXY, "", new TransferProgressListener(),
               maxResumesBeforeFailure);
         this.failures = failures;
      }

      @Override
      protected void uploadOverride(final InputStream streamToUpload, final File destFile,
            final boolean shouldCreateFolders, final ProxySettings proxySettings) throws Exception {
         // Reads the stream to its end before deciding to fail. A retry that got the same stream
         // without a rewind would record an empty string instead of "content".
         reads.add(IOUtils.toString(streamToUpload, StandardCharsets.UTF_8));
         // The decrement comes after the test. With failures 2, the first and second tries throw,
         // and the third try sees 0 and succeeds.
         if (failures-- > 0) {
            throw new IOException("Try failed");
         }
      }
   }

   @Test
   public void failedTriesAreTriedAgainFromTheFirstByte() throws Exception {
      // Two failures with two resumes allowed gives three tries, and the last one succeeds.
      final FailingUploader uploader = new FailingUploader(2, 2);
      uploader.upload(new ByteArrayInputStream("content".getBytes(StandardCharsets.UTF_8)), "/7/a.log");
      assertEquals(List.of("content", "content", "content"), uploader.reads);
   }

   @Test
   public void failureIsThrownOnceTheTriesAreSpent() {
      // Three failures with only two resumes means the third try also throws. The IOException must
      // then reach the caller after exactly three reads, with no fourth try.
      final FailingUploader uploader = new FailingUploader(3, 2);
      assertThrows(IOException.class,
            () -> uploader.upload(new ByteArrayInputStream("content".getBytes(StandardCharsets.UTF_8)), "/7/a.log"));
      assertEquals(3, uploader.reads.size());
   }
}
