/*
 * Checks that FtpUploader, when resuming at a restart offset, moves the source stream to that
 * offset even when one skip call moves fewer bytes than asked. The FTPClient is a Mockito mock
 * whose storeFile copies the stream it is handed into a buffer, so the stored bytes can be
 * compared with the content from the offset on.
 */
package com.vmware.ph.support.upload.impl.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.vmware.ph.common.net.HttpConnectionConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;

public class FtpUploaderTest {

   @Test
   public void resumedUploadSendsTheBytesFromTheRestartOffsetWhenSkipFallsShort() throws Exception {
      final byte[] content = new byte[3000];
      // The fixed seed gives the same content on each run.
      new Random(7).nextBytes(content);
      // Skips at most 100 bytes a call, as InputStream.skip may.
      final InputStream source = new ByteArrayInputStream(content) {
         @Override
         public synchronized long skip(final long n) {
            // With the 100-byte cap, reaching offset 1000 takes ten skip calls. Trusting the first
            // call would start the upload at byte 100.
            return super.skip(Math.min(n, 100));
         }
      };
      final FTPClient ftpClient = mock(FTPClient.class);
      final ByteArrayOutputStream stored = new ByteArrayOutputStream();
      // The answer drains the stream given to storeFile into stored, and it reports success only
      // if at least one byte was copied.
      when(ftpClient.storeFile(eq("/7/a.log"), any())).thenAnswer(call -> IOUtils.copy(call.getArgument(1, InputStream.class), stored) > 0);

      new FtpUploader("ftp", "localhost", 21, "user", "password", new HttpConnectionConfig(1000, 1, 1, null), ftpClient)
            .uploadFile(source, "/7/a.log", FtpUploader.MIN_OFFSET_STEP + 1000, null);
      verify(ftpClient).setRestartOffset(1000);
      // Only bytes 1000 to 2999 may be stored: 2000 bytes.
      assertArrayEquals(Arrays.copyOfRange(content, 1000, content.length), stored.toByteArray());
   }
}
