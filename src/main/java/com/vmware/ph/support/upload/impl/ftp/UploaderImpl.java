package com.vmware.ph.support.upload.impl.ftp;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.AbstractUploader;
import com.vmware.ph.upload.TransferProgressListener;

import java.io.File;
import java.io.InputStream;

/**
 * Uses FTP and {@link FtpUploader} to upload content.
 */
public class UploaderImpl extends AbstractUploader {

   private final HttpConnectionConfig connectionConfig;

   public UploaderImpl(String protocol, String host, int port, String username,
      String password, long chunkSize, ProxySettings ps,
      TransferProgressListener progressListener,
      int maxResumesBeforeFailure, HttpConnectionConfig connectionConfig) {
      super(protocol, host, port, username, password, chunkSize, ps, "",
         progressListener, maxResumesBeforeFailure);
      this.connectionConfig = connectionConfig;
   }

   /**
    * @throws UploadAuthenticationException when unable to login (invalid
    * credentials provided)
    * @throws FtpUploadFailedException when uploading fails
    * @throws FtpException when some generic FTP error occurs.
    */
   @Override
   protected void uploadOverride(InputStream streamToUpload, File destFile,
      boolean shouldCreateFolders, ProxySettings proxySettings) throws Exception
   {
      FtpUploader ftpUploader = null;
      try {
         // Each call builds a new FtpUploader and closes it in the finally block, so no connection
         // is shared between retries.
         ftpUploader = getFtpUploader();
         ftpUploader.connectLoginAndInit();

         // Remote FTP paths need "/" separators, so a local path is converted before upload.
         String unixPathName = toUnixPathIfNeeded(destFile.getPath());
         ftpUploader.uploadFile(streamToUpload, unixPathName,
            uploadState.getUploadProgress(), uploadState);
      } finally {
         if (ftpUploader != null) {
            ftpUploader.close();
         }
      }
   }

   /**
    * Creates a new FtpUploader, which is used later in {@link #uploadOverride(InputStream, File, boolean, ProxySettings)} to upload a stream to the server.
    */
   FtpUploader getFtpUploader() {
      // Each call creates a new FtpUploader and so a new FTP client.
      return new FtpUploader(protocol, host, port, username, password,
         proxySettings, connectionConfig);
   }
}
