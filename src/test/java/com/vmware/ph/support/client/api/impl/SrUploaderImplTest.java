/*
 * Checks SrUploaderImpl against a mocked UploadService, so no upload runs: which remote names it
 * hands on, and that an empty file is refused before any call.
 */
package com.vmware.ph.support.client.api.impl;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import com.vmware.ph.upload.service.UploadService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

public class SrUploaderImplTest {

   /**
    * Shape of the stamp put into remote names, the same as in UploadJobsTest.
    */
   private static final String TIMESTAMP = "\\d{4}-\\d\\d-\\d\\d-\\d{4}-\\d\\d\\.\\d{3}";

   @Rule
   public final TemporaryFolder temp = new TemporaryFolder();

   private final UploadService uploadService = mock(UploadService.class);
   private final SrUploaderImpl srUploader = new SrUploaderImpl(uploadService);

   @Test
   public void timestampGoesBeforeLongExtensionsAndAfterNamesWithoutDot() {
      srUploader.attachStreamToSr("app.pkg.tar.xz", new ByteArrayInputStream(new byte[1]), "7");
      srUploader.attachStreamToSr("notes", new ByteArrayInputStream(new byte[1]), "7");

      final ArgumentCaptor<String> remoteName = ArgumentCaptor.forClass(String.class);
      // Captures both remote names in call order; each call must also name
      // GSS_SR_FILING_COLLECTOR.
      verify(uploadService, times(2)).upload(eq(SrUploaderImpl.GSS_SR_FILING_COLLECTOR), anyString(), anyString(),
            remoteName.capture(), any(), anyLong());
      final List<String> names = remoteName.getAllValues();
      // The SR number becomes the folder, and the stamp goes after the first dot, before the whole
      // ".pkg.tar.xz".
      assertTrue(names.get(0), names.get(0).matches("/7/app\\." + TIMESTAMP + "\\.pkg\\.tar\\.xz"));
      // A name with no dot gets the stamp appended after a new dot.
      assertTrue(names.get(1), names.get(1).matches("/7/notes\\." + TIMESTAMP));
   }

   @Test
   public void emptyFileIsRefusedBeforeAnyUpload() throws Exception {
      final File empty = temp.newFile("empty.log");
      // The refusal must come before the service is touched, which verifyNoInteractions checks.
      assertThrows(IllegalArgumentException.class, () -> srUploader.attachFileToSr(empty, "7"));
      verifyNoInteractions(uploadService);
   }
}
