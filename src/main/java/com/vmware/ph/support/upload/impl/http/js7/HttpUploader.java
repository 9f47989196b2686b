package com.vmware.ph.support.upload.impl.http.js7;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.Exceptions;
import com.vmware.ph.upload.TransferProgressListener;
import com.vmware.ph.upload.exception.UploadAuthenticationException;
import com.vmware.ph.upload.exception.UploadFailedException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads one stream over a fresh web session per call, with the transfer run on its own worker
 * thread while the caller waits.
 */
public class HttpUploader {
   private final static Logger log = LoggerFactory.getLogger(HttpUploader.class);

   private final String host;
   private final String username;
   private final String password;
   private final ProxySettings proxySettings;
   private final String domain;
   private final HttpConnectionConfig connectionConfig;

   public HttpUploader(String host,
                       int port, // unused
                       String username,
                       String domain,
                       String password,
                       ProxySettings proxySettings,
                       HttpConnectionConfig connectionConfig) {
      this.host = host;
      this.username = username;
      this.password = password;
      this.domain = domain;
      this.connectionConfig = connectionConfig;
      this.proxySettings = proxySettings;
   }

   /**
    * Uploads data from the specified input stream
    * <p>
    * The remote folder is created and made current before the upload starts.
    *
    * @param streamToUpload the stream from which the data will be read
    * @param remoteFolder The remote folder where to upload the data
    * @param remoteFileName the remote filename (NOT PATH) used to name the uploaded data
    * @throws IOException
    * @throws UploadAuthenticationException
    */
   public void upload(InputStream streamToUpload,
                      String remoteFolder,
                      String remoteFileName,
                      TransferProgressListener iTransferProgressListener) throws IOException, UploadAuthenticationException, UploadFailedException {
      Exceptions.traceEnteringWithInput(log, "remoteFolder=" + remoteFolder + ", remoteName=" + remoteFileName);
      // The stream is wrapped so it supports mark/reset; a stream that already supports marking is
      // passed through unchanged.
      InputStream markableStreamToUpload = getMarkableStream(streamToUpload);
      // Logging in happens here, so an authentication failure surfaces before any folder is
      // created or any thread is started.
      Session session = createFtpsiteWebSession();
      final ExecutorService executor = Executors.newSingleThreadExecutor();
      try {
         // The folder is created before it is made current; both requests must return status 200
         // or an IOException ends the upload.
         session.mkdir(remoteFolder);
         session.cwd(remoteFolder);

         if (iTransferProgressListener != null) {
            // Listeners always see a zero-byte update before the first real byte is reported.
            iTransferProgressListener.notifyForTransferProgressUpdate(0);
         }
         final Callable<Void> callable = makeUploadTask(session, markableStreamToUpload, remoteFileName, iTransferProgressListener);
         final Future<Void> task = executor.submit(callable);
         String msg;
         // The worker result is polled once per minute: a timeout of the wait is logged and the
         // wait goes on, while any other exception leaves the loop by throwing.
         while (!task.isDone()) {
            try {
               task.get(1, TimeUnit.MINUTES);
            } catch (ExecutionException | TimeoutException | InterruptedException e) {
               msg = "Upload thread failed.";
            // For an ExecutionException the cause is the exception thrown by the session upload,
            // so an IOException from the transfer is rethrown as is.
            if (e.getCause() instanceof IOException) {
               log.error(msg, e);
               throw (IOException) e.getCause();
            }
            // A timeout of the wait itself only means that the transfer still runs.
            if (e instanceof TimeoutException) {
               log.info("Still waiting for upload to complete...");
               continue;
            } else if (e.getCause() instanceof InterruptedException) {
               msg = "Waiting for upload interrupted.";
            }
            log.error(msg, e);
            throw new IOException(msg, e);
         }
      }
      } finally {
         // Runs on success and failure alike: the session is closed before the worker is
         // interrupted, so a still-running transfer loses its client.
         Exceptions.traceExiting(log);
         IOUtils.closeQuietly(session);
         executor.shutdownNow();
      }
   }

   /**
    * Package-private so the session can be replaced; always requests HTTPS.
    */
   Session createFtpsiteWebSession() throws UploadAuthenticationException {
      return new JscapeWebSession(host, username, password, domain, true, proxySettings, this.connectionConfig);
   }

   private Callable<Void> makeUploadTask(final Session session,
                                         final InputStream streamToUpload,
                                         final String remoteFileName,
                                         final TransferProgressListener iTransferProgressListener) {
      return new Callable<Void>() {
         @Override
         public Void call() throws Exception {
            session.upload(streamToUpload, remoteFileName, iTransferProgressListener);
            return null; // void
         }
      };
   }

   /**
    * Gets the specified stream decorated as a mark-supporting stream.
    *
    * @param is the input stream to be decorated as mark-supporting stream
    * @return either the same input stream if it supports marking, or a decoration
    *         thereof, that does support marking
    */
   private InputStream getMarkableStream(InputStream is) {
      // BufferedInputStream supports mark/reset over the wrapped stream.
      return is.markSupported() ? is : new BufferedInputStream(is);
   }
}
