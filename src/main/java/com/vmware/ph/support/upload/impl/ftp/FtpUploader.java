package com.vmware.ph.support.upload.impl.ftp;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.TransferProgressListener;
import com.vmware.ph.upload.exception.FtpException;
import com.vmware.ph.upload.exception.FtpUploadFailedException;
import com.vmware.ph.upload.exception.UploadAuthenticationException;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads streams to an FTP server, optionally through an HTTP proxy.
 */
public class FtpUploader implements Closeable {
   protected FTPClient ftpClient;
   private final String protocol;
   private final String host;
   private final int port;
   private final String username;
   private final String password;
   private final int connection_socket_timeout;

   private static final Logger log = LoggerFactory.getLogger(FtpUploader.class);

   static final int MIN_OFFSET_STEP = 1<<20;

   static FTPClient createFTPClient(ProxySettings proxySettings) {
      FTPClient newClient = null;
      // An HTTP-tunnelling client is used only when proxy settings are given and differ from
      // NO_PROXY; null also means a direct connection.
      if (proxySettings != null && ! proxySettings.equals(ProxySettings.NO_PROXY)) {
         newClient = new FTPHTTPClient(proxySettings.getHostname(),
            proxySettings.getPort(), proxySettings.getUsername(),
            proxySettings.getPassword());
      } else {
         newClient = new FTPClient();
      }
      return newClient;
   }

   public FtpUploader(String protocol, String hostname, int port,
      String username, String password, ProxySettings proxySettings,
      HttpConnectionConfig connectionConfig) {
      this(protocol, hostname, port, username, password, connectionConfig,
         createFTPClient(proxySettings));
   }

   FtpUploader(String protocol, String hostname, int port, String username,
      String password, HttpConnectionConfig connectionConfig, FTPClient ftpClient) {
      this.protocol = protocol;
      this.host = hostname;
      this.port = port;
      this.username = username;
      this.password = password;

      // The single connection timeout from the config becomes the default, connect and data
      // timeout of the FTP client.
      this.connection_socket_timeout = connectionConfig
         .getConnectionTimeout();
      this.ftpClient = ftpClient;
   }

   /**
    * Upload the stream to the server. If a progress listener is given, notifies
    * it about the progress.
    * @throws IllegalStateException
    *
    * @throws IOException
    * @throws FtpException {@link FtpUploadFailedException} if upload fails
    */
   @SuppressWarnings("TryFinallyCanBeTryWithResources")
   public void uploadFile(InputStream streamToUpload, final String remotePathName,
      long startOffset, TransferProgressListener progressListener)
      throws IOException, FtpException, IllegalStateException
   {
      // Wrapping happens before the null-client check, so a caller's stream that does not support
      // mark gains a buffer that the finally block later closes.
      final InputStream markableStreamToUpload = getMarkableStream(streamToUpload);


      // The resume point is moved back by one MiB, clamped at zero, so the last partially
      // acknowledged bytes are sent again; for example an offset of 5,000,000 restarts at
      // 3,951,424, and 800,000 restarts at 0.
      startOffset = Math.max(0, startOffset - MIN_OFFSET_STEP);

      log.info("Entering " + getClass() + ".uploadFile(remoteFile=" + remotePathName +
               ", startOffset=" + startOffset +") ");

      if (ftpClient == null) {
         throw new IllegalStateException("ftpClient is null");
      }

      // The parent folder is created before any transfer, and its result is ignored because mkd
      // also fails when the folder already exists.
      ensureParentFolderExists(remotePathName);

      try {

         // The server restart offset and the local skip must use the same value, otherwise the
         // remote file would get bytes at the wrong position.
         if (0 < startOffset) {
            ftpClient.setRestartOffset(startOffset);
            IOUtils.skipFully(markableStreamToUpload, startOffset);
         }

         if (progressListener != null) {
            // The listener is given the adjusted offset, so progress reports count the bytes
            // skipped locally as already done.
            ftpClient.setCopyStreamListener(wrapProgressListener(progressListener, startOffset));
         }

         boolean success = executeFtpCommandWithBoolResult(
            "Uploading " + remotePathName, log, ftpClient, new BoolCommandExecutor() {
                  @Override
                  public boolean exec() throws IOException {
                     return ftpClient.storeFile(remotePathName, markableStreamToUpload);
                  }
               });

         // A false result covers both a refused transfer and an IOException swallowed by the
         // helper, so both end in FtpUploadFailedException.
         if (!success) {
            throw new FtpUploadFailedException("Could not upload file to remote path " +
                        remotePathName);
         }

         log.info("Successfully uploaded {} file", remotePathName);

      } catch (IOException e) {
         log.error("Failed uploading file '" + remotePathName + "'.", e);
         throw e;
      } finally {
         // The listener is cleared even on failure so a later upload on the same client does not
         // report to a stale listener.
         ftpClient.setCopyStreamListener(null);
         // The upload stream is always closed here, whether or not the transfer succeeded.
         IOUtils.closeQuietly(markableStreamToUpload);
      }
   }

   /**
    * Closes the FtpClient by logging out and disconnecting. Does nothing if the
    * uploader was already closed.
    */
   @Override
   @SuppressWarnings("Finally")
   public void close() throws IOException {
      try {
         if (ftpClient != null) {
            if (!ftpClient.logout()) {
               log.error("Can't logout. Continuing.");
            }
         }
      } finally {
         try {
            if (ftpClient != null && ftpClient.isConnected()) {
               ftpClient.disconnect();
            }
         } finally {
            // NOTE: It's important to clear it, else a later close() call
            // will try to reuse an old ftpClient ...
            ftpClient = null;
         }
      }
   }

   protected void connect() throws SocketException, IOException {
      String msg = "Connecting to " + protocol + "://" + host + ":" + port;
      log.trace(msg + " ...");

      // Timeouts must be set before connect() to apply to the connection attempt itself.
      ftpClient.setDefaultTimeout(connection_socket_timeout);
      ftpClient.setConnectTimeout(ftpClient.getDefaultTimeout());
      ftpClient.setDataTimeout(ftpClient.getDefaultTimeout());

      // Setup the client to send NOOP at every 20 sec.
      ftpClient.setControlKeepAliveTimeout(20);
      // Set the NOOP reply timeout to 3000 milliseconds.
      ftpClient.setControlKeepAliveReplyTimeout(3 * 1000);

      // connect to ftp server
      ftpClient.connect(host, port);
      log.trace(msg + " SUCCESS");
   }

   /**
    * Connects and logs in (using the arguments provided in the constructor).
    * Additionally, it configures the client to use binary file type and use passive
    * mode.
    *
    * @throws UploadAuthenticationException when unable to login (invalid
    * credentials provided)
    * @throws SocketException
    * @throws IOException
    */
   protected boolean connectLoginAndInit()
      throws UploadAuthenticationException, SocketException, IOException
   {
      // Order matters: connect, then log in, then set binary type and passive mode, which the
      // server only accepts after login.
      connect();

      // Login
      boolean success = executeFtpCommandWithBoolResult("Logging in", log, ftpClient, new BoolCommandExecutor() {
            @Override
            public boolean exec() throws IOException {
               return ftpClient.login(username, password);
            }
         });

      if (!success) {
         throw new UploadAuthenticationException("Authentication failed for user " +
            username);
      }

      boolean res = executeFtpCommandWithBoolResult("Configuring client", log, ftpClient, new BoolCommandExecutor() {
            @Override
            public boolean exec() throws IOException {
               // PrintCommandListener only accepts a writer, so the FTP commands
               // are routed through a stream that writes lines to a logger at trace.
               final Logger ftpCommandsLogger = LoggerFactory.getLogger(FtpUploader.class.getName()
                                                         + ".wire");
               LogOutputStream streamToLogger = new LogOutputStream(ftpCommandsLogger);
               PrintWriter writer = new PrintWriter(streamToLogger);
               // The listener writes each command line to the ".wire" logger; the true argument
               // suppresses the login password in that output.
               PrintCommandListener listener = new PrintCommandListener(writer, true);
               ftpClient.addProtocolCommandListener(listener);

               // execute required commands to communicate in binary mode
               boolean success = ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);

               // Passive mode lets the client open the data connection, which works through
               // proxies and client-side firewalls.
               ftpClient.enterLocalPassiveMode();

               return success;
            }
         });

      return res;
   }

   /**
    * Wraps {@link TransferProgressListener} in apache CopyStreamListener to be used
    * by the {@link FTPClient}.
    * <p>
    * Reports the bytes transferred so far plus the bytes skipped at the start.
    * @param startingOffset number of bytes from which the upload was resumed.
    * Used to calculate total progress.
    */
   CopyStreamListener wrapProgressListener(final TransferProgressListener listener,
                                           final long startingOffset) {
      return new CopyStreamListener() {
          public void bytesTransferred(long totalBytesTransferred,
             int bytesTransferred, long streamSize) {
             listener.notifyForTransferProgressUpdate(
                startingOffset + totalBytesTransferred);

             // Progress is logged only when the running total is an exact multiple of one MiB, so
             // most chunks produce no log line.
             int mb = MIN_OFFSET_STEP;
             // Don't log too much.
             if ( 0 == totalBytesTransferred % mb) {
               log.info("Read "+ (totalBytesTransferred/mb) + " MB from the file " +
                        "which is being uploaded over FTP. (may not " +
                        "be transferred yet, those are bytes sent " +
                        "to the socket.)");
             }

          }

          public void bytesTransferred(CopyStreamEvent event) {
             bytesTransferred(event.getTotalBytesTransferred(),
                event.getBytesTransferred(), event.getStreamSize());
          }
       };
   }

   /**
    * Creates if not existing, the parent dir for the passed
    * remoteFilePathName. Does nothing if it's in the root, thus no parent.
    *
    * @param remoteFilePathName unix path, e.g.
    * c:somefolder/another/afile.txt
    *
    * @throws IOException
    */
   private boolean ensureParentFolderExists(String remoteFilePathName)
      throws IOException
   {
      // Only the last "/" is used, so just the immediate parent is created; missing grandparent
      // folders are not created.
      final int idx = remoteFilePathName.lastIndexOf("/");
      if (-1 != idx) {
         final String dir = remoteFilePathName.substring(0, idx);
         boolean success = executeFtpCommandWithBoolResult("Creating folder ", log, ftpClient, new BoolCommandExecutor() {
               @Override
               public boolean exec() throws IOException {
                  return FTPReply.isPositiveCompletion(ftpClient.mkd(dir));
               }
            });
         return success;
      }
      // A path without "/" lies in the login folder, so there is nothing to create.
      return true;   // Do nothing if there's no parent, the root folder exists by
                     // definition, since we're logged in and have permissions to
                     // log in.
   }

   /**
    * Simplifies logging of commands to the FTPClient, e.g. prints whether or not
    * the operation was successfull and the replyCode.
    * <p>
    * Same as {@link #executeFtpCommandWithReply(String, Logger, FTPClient,
    * BoolCommandExecutor)} except no exceptions are thrown.
    *
    * @param actionBeingPerformed what is the for example but not
    * necessarily, the purpose of the FTP command
    * @param log which log to be written to
    * @param ftp
    * @param c a closure which executes one single FTP command and
    * returns operation success/failure.
    */
   private boolean executeFtpCommandWithBoolResult(String actionBeingPerformed,
      Logger log, FTPClient ftp,
      BoolCommandExecutor c)
   {
      // Any exception from the command becomes false after being logged, so callers see only a
      // boolean.
      boolean res = false;
      try {
         res = executeFtpCommandWithReply(actionBeingPerformed, log, ftp, c);
      } catch (Exception e) {
         log.error(actionBeingPerformed + " FAILED", e);
         res = false;
      }
      return res;
   }

   /**
    * Simplifies logging of commands to the FTPClient, e.g. prints whether or not
    * the operation was successfull and the replyCode.
    * <p>
    * Same as {@link #executeFtpCommandWithBoolResult(String, Logger, FTPClient,
    * BoolCommandExecutor)} except exceptions are thrown.
    *
    * @param actionBeingPerformed what is the for example but not
    * necessarily, the purpose of the FTP command
    * @param log which log to be written to
    * @param ftp
    * @param c a closure which executes one single FTP command and
    * returns operation success/failure.
    */
   private <T extends Exception> boolean executeFtpCommandWithReply(String actionBeingPerformed,
      Logger log, FTPClient ftp, BoolCommandExecutor c)
      throws T
   {
      boolean success;
      log.trace(actionBeingPerformed + " ...");
      try {
         success = c.exec();
      } catch (IOException e) {
         log.error(actionBeingPerformed + " FAILED", e);
         success = false;
      }

      // The reply code is read even after a failed command so the log shows the last server
      // response.
      int reply = ftp.getReplyCode();
      if (!success) {
         log.error(actionBeingPerformed + " FAILED (" + reply + ")");
      } else {
         log.trace(actionBeingPerformed + " SUCCESS (" + reply + ")");
      }

      return success;
   }

   /**
    * Collapses try-catch for boolean FTP operations.
    */
   private static interface BoolCommandExecutor {
      public boolean exec() throws IOException;
   }

   /**
    * Collects and sends data to a Log at logLevel trace.
    * Used for logging the commands sent by {@link FTPClient}.
    */
   static class LogOutputStream extends OutputStream {

      final Logger log;
      private final String lineSeparator;
      private final StringBuffer buffer;

      public LogOutputStream(Logger logger) {
         log = logger;
         lineSeparator = System.getProperty("line.separator");
         this.buffer = new StringBuffer();
      }

      @Override
      public void write(int b) throws IOException {
         // Each byte is cast straight to a char, so only single-byte characters come out intact.
         char ch = (char)b;
         buffer.append(ch);
         // A line is flushed on either '\n' or '\r' or the platform separator; with "\r\n" this
         // can flush an empty trimmed line.
         final boolean endsWithNewLine = endsWithLineSeparator()
            || ('\n' == b)
            || ('\r' == b);
         if (endsWithNewLine) {
            log.trace(buffer.toString().trim());
            buffer.setLength(0);
         }
      }

      private boolean endsWithLineSeparator() {
         int bufLen = buffer.length();
         int newLineLen = lineSeparator.length();
         if (newLineLen <= bufLen) {
            for (int i = 0; i < newLineLen; i++) {
               char cBuff = buffer.charAt(bufLen - newLineLen + i);
               char cSep = lineSeparator.charAt(i);
               if (cBuff != cSep) { return false; }
            }
            return true;   // All characters checked to be equals.
         }
         return false;
      }
   }

   private InputStream getMarkableStream(InputStream stream) {
      return stream.markSupported() ? stream : new BufferedInputStream(stream);
   }

}
