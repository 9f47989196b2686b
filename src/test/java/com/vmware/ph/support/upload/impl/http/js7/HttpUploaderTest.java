package com.vmware.ph.support.upload.impl.http.js7;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import com.vmware.ph.common.net.ProxySettings;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HttpUploaderTest {

   /**
    * The transfer runs for more than the one minute that the uploader waits at a time; a wait that
    * ends would fail the upload with an IOException.
    */
   @Test
   public void uploadLongerThanOneMinuteIsWaitedFor() throws Exception {
      final Session session = mock(Session.class);
      doAnswer(call -> {
         // 62 seconds is longer than the one-minute wait, so this test itself runs for over a
         // minute.
         TimeUnit.SECONDS.sleep(62);
         return null;
      }).when(session).upload(any(), eq("a.log"), any());
      new HttpUploader("localhost", 443, "user", "", "password", ProxySettings.NO_PROXY, null) {
         // Returns the mock, so the upload goes to the blocking session above.
         @Override
         Session createFtpsiteWebSession() {
            return session;
         }
      }.upload(new ByteArrayInputStream(new byte[1]), "/7", "a.log", null);
   }
}
