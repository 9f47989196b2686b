package com.vmware.ph.upload;

import com.vmware.ph.common.net.ProxySettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the uploaders: keeps the server's address and credentials, and tries an upload again
 * when it fails.
 */
public abstract class AbstractUploader implements Uploader {

   private static final Logger log = LoggerFactory.getLogger(AbstractUploader.class);

   protected final String protocol;
   protected final String host;
   protected final int port;
   protected final String username;
   protected final String password;
   protected final long chunkSize;
   protected final ProxySettings proxySettings;
   /**
    * The same listener serves every try, so the progress of a failed try lets the next one resume.
    */
   protected final TransferProgressListener uploadState;
   private final int maxResumesBeforeFailure;

   /**
    * @param sourceFullPathName not used: the content always comes from the stream given to
    *        {@link #upload(InputStream, String)}
    * @param maxResumesBeforeFailure how many more times a failed upload is tried
    */
   protected AbstractUploader(final String protocol, final String host, final int port, final String username,
         final String password, final long chunkSize, final ProxySettings proxySettings,
         final String sourceFullPathName, final TransferProgressListener progressListener,
         final int maxResumesBeforeFailure) {
      this.protocol = protocol;
      this.host = host;
      this.port = port;
      this.username = username;
      this.password = password;
      this.chunkSize = chunkSize;
      this.proxySettings = proxySettings;
      this.uploadState = progressListener;
      this.maxResumesBeforeFailure = maxResumesBeforeFailure;
   }

   /**
    * Uploads the stream to remotePathName through {@link #uploadOverride}. The content is kept in
    * a temporary file, so that each try reads it from its first byte; a try that fails is followed
    * by another up to maxResumesBeforeFailure times, then its failure is thrown.
    */
   @Override
   public void upload(final InputStream streamToUpload, final String remotePathName) throws Exception {
      // The temporary file takes as much disk as the whole stream and is deleted whether or not
      // the upload succeeds.
      final File content = File.createTempFile("upload", null);
      try {
         // This closes streamToUpload once it is copied, as Uploader requires.
         FileUtils.copyInputStreamToFile(streamToUpload, content);
         // maxResumesBeforeFailure 2 allows 3 tries; 0 or less allows one. Earlier failures are
         // only logged, and the last one is thrown.
         for (int attempt = 0;; attempt++) {
            try (InputStream stream = new FileInputStream(content)) {
               // new File turns "/" into the local separator on Windows; subclasses turn it back
               // with toUnixPathIfNeeded.
               uploadOverride(stream, new File(remotePathName), true, proxySettings);
               return;
            } catch (final Exception e) {
               if (attempt >= maxResumesBeforeFailure) {
                  throw e;
               }
               log.warn("Uploading {} failed, trying again.", remotePathName, e);
            }
         }
      } finally {
         FileUtils.deleteQuietly(content);
      }
   }

   /**
    * One try of the upload of streamToUpload to destFile on the server.
    */
   protected abstract void uploadOverride(InputStream streamToUpload, File destFile,
         boolean shouldCreateFolders, ProxySettings proxySettings) throws Exception;

   /**
    * Turns the separators of a local path into "/".
    */
   protected String toUnixPathIfNeeded(final String path) {
      return path.replace(File.separatorChar, '/');
   }

   /**
    * "DOMAIN\\user" gives "user"; a name without a domain is returned as it is.
    */
   protected String getUsernameWithoutDomain(final String username) {
      // Without a backslash, indexOf gives -1, so substring(0) keeps the whole name; only the
      // first backslash splits.
      return username.substring(username.indexOf('\\') + 1);
   }

   /**
    * "DOMAIN\\user" gives "DOMAIN"; a name without a domain gives "".
    */
   protected String getDomainOnly(final String username) {
      final int separator = username.indexOf('\\');
      return separator < 0 ? "" : username.substring(0, separator);
   }
}
