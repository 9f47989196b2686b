/*
 * Runs the upload paths end to end, through the console, the upload service and the SR uploader
 * factories, against an UploadServerStandIn started for one UploadAlgorithm, then inspects the
 * folder it stores into. Before each test createFile writes the same 200,000 random bytes to
 * log.tar.gz, and after it stopStandIn closes whatever server the test started. assertLanded
 * expects exactly one file under folder/12345 with a timestamped name and bytes equal to content.
 * runConsole captures what the console prints by swapping System.out.
 */
package com.vmware.ph.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vmware.ph.support.client.api.impl.SrUploaderFactory;
import com.vmware.ph.support.upload.impl.UploaderFactory;
import com.vmware.ph.upload.UploaderAbstractFactory;
import com.vmware.ph.upload.model.UploadAlgorithm;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.UploadServerStandIn;

/**
 * Each job of the uploader, end to end against the upload server stand-in.
 */
public class UploadJobsTest {

   @Rule
   public final TemporaryFolder temp = new TemporaryFolder();

   /**
    * Filled from a Random seeded with 7, so every run uploads the same bytes, which assertLanded
    * compares byte for byte.
    */
   private final byte[] content = new byte[200_000];
   private File folder;
   private File file;
   /**
    * Stays null in a test that fails before starting a server, hence the null check in
    * stopStandIn.
    */
   private UploadServerStandIn standIn;

   @Before
   public void createFile() throws Exception {
      new Random(7).nextBytes(content);
      folder = temp.newFolder("uploads");
      file = temp.newFile("log.tar.gz");
      Files.write(file.toPath(), content);
   }

   @After
   public void stopStandIn() {
      if (standIn != null) {
         standIn.close();
      }
   }

   @Test
   public void consoleUploadsOverFtp() throws Exception {
      assertTrue(runConsole("-f", file.getPath(), "-sr", "12345", "-h", start(UploadAlgorithm.FTP_CLIENT_IN_PASSIVE_MODE))
            .contains("Sent Successfully!"));
      assertLanded();
   }

   @Test
   public void consoleWithoutFileAndSrPrintsBothMessagesAndUploadsNothing() throws Exception {
      // Without -f and -sr the console must print both missing-argument messages and the usage,
      // and nothing may be stored.
      final String printed = runConsole("-h", start(UploadAlgorithm.FTP_CLIENT_IN_PASSIVE_MODE));
      assertTrue(printed, printed.contains("A file name must be specified.") && printed.contains("The SR# must be specified.")
            && printed.contains("Usage"));
      assertEquals(0, folder.list().length);
   }

   @Test
   public void consoleUploadsToJs7WebSite() throws Exception {
      runConsole("-f", file.getPath(), "-sr", "12345", "-h", start(UploadAlgorithm.JSCAPE_REST_v7));
      assertLanded();
   }

   @Test
   public void js7WrongPasswordFailsTheFutureAndStoresNothing() throws Exception {
      // Appends "-wrong" to the "user:password" credentials, so the password no longer matches,
      // then builds the usual uploader.
      final UploaderAbstractFactory wrongPassword = (info, proxy, state, retries, config) -> {
         info.credentials += "-wrong";
         return new UploaderFactory().buildUploader(info, proxy, state, retries, config);
      };
      // withMaxRetries(1) lets AbstractUploader try twice before the failure reaches the Future;
      // UploadService ignores the size argument of 1.
      final Future<?> upload = UploadServiceBuilder.createForCustomServer(start(UploadAlgorithm.JSCAPE_REST_v7), wrongPassword)
            .withMaxRetries(1).buildUploadService().upload("c", "i", "u", "/12345/log.tar.gz", new FileInputStream(file), 1);
      // Future.get wraps the upload's failure in an ExecutionException.
      assertThrows(ExecutionException.class, upload::get);
      assertEquals(0, folder.list().length);
   }

   @Test
   public void consoleUploadsToJs8WebSiteInChunks() throws Exception {
      runConsole("-f", file.getPath(), "-sr", "12345", "-h", start(UploadAlgorithm.JSCAPE_REST_v8));
      assertLanded();
   }

   @Test
   public void defaultSrUploaderUsesTheTestingEnvironment() throws Exception {
      // Uses DEFAULT_PORT rather than start, because the TESTING address comes from
      // upload-service.properties.
      standIn = new UploadServerStandIn(UploadAlgorithm.FTP_CLIENT_IN_PASSIVE_MODE, folder, UploadServerStandIn.DEFAULT_PORT);
      SrUploaderFactory.getSrUploader().attachFileToSr(file, "12345").get();
      assertLanded();
   }

   @Test
   public void trustedCertificatesDecideWhichSiteIsTrusted() throws Exception {
      final String url = start(UploadAlgorithm.JSCAPE_REST_v8);
      final KeyStore jvmCertificates = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray());
      // Trusting only the first certificate of the JVM's cacerts, not the server's own, must make
      // the upload fail; trusting UploadServerStandIn.certificate() afterwards must let it land.
      final X509Certificate other = (X509Certificate) jvmCertificates.getCertificate(jvmCertificates.aliases().nextElement());
      final Future<?> refused = SrUploaderFactory.getSrUploaderForCustomerServer(null, url, new X509Certificate[] { other }, 0, 10000)
            .attachFileToSr(file, "12345");
      assertThrows(ExecutionException.class, refused::get);

      SrUploaderFactory.getSrUploaderForCustomerServer(null, url, new X509Certificate[] { UploadServerStandIn.certificate() })
            .attachFileToSr(file, "12345").get();
      assertLanded();
   }

   private String start(final UploadAlgorithm kind) throws Exception {
      standIn = new UploadServerStandIn(kind, folder, 0);
      return standIn.getUrl();
   }

   private static String runConsole(final String... args) throws Exception {
      final PrintStream out = System.out;
      final ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // Autoflush, so everything printed is in the buffer before it is read.
      System.setOut(new PrintStream(printed, true));
      try {
         ConsoleExample.main(args);
      } finally {
         // Restored in finally, so a console run that throws leaves System.out intact for later
         // tests.
         System.setOut(out);
      }
      return printed.toString();
   }

   private void assertLanded() throws Exception {
      final File[] landed = new File(folder, "12345").listFiles();
      assertEquals(1, landed.length);
      // The stored name must be log, a stamp of digit groups sized 4, 2, 2, 4, 2 and 3, then
      // .tar.gz.
      assertTrue(landed[0].getName(), landed[0].getName().matches("log\\.\\d{4}-\\d\\d-\\d\\d-\\d{4}-\\d\\d\\.\\d{3}\\.tar\\.gz"));
      assertArrayEquals(content, Files.readAllBytes(landed[0].toPath()));
   }
}
