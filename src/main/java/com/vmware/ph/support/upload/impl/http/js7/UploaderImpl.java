/*
 * Adapts the AbstractUploader contract to the HTTP session uploader: each uploadOverride call
 * builds a fresh HttpUploader from the inherited host and credentials plus the stored connection
 * config, then hands it the stream, the destination's parent folder in Unix form and the file
 * name.
 */
package com.vmware.ph.support.upload.impl.http.js7;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.AbstractUploader;
import com.vmware.ph.upload.TransferProgressListener;

import java.io.File;
import java.io.InputStream;

public class UploaderImpl extends AbstractUploader {

   private final HttpConnectionConfig connectionConfig;

   public UploaderImpl(String protocol, String host, int port, String username,
                       String password, long chunkSize, ProxySettings ps, TransferProgressListener progressListener, int maxResumesBeforeFailure, HttpConnectionConfig connectionConfig) {
      super(protocol, host, port, username, password, chunkSize, ps, "", progressListener, maxResumesBeforeFailure);
      this.connectionConfig = connectionConfig;
   }

   /**
    * Uploads to a remote host.
    */
   public void uploadOverride(InputStream streamToUpload, File destFile, boolean shouldCreateFolder, ProxySettings ps) throws Exception {
      HttpUploader httpUploader = getHttpUploader(ps);
      // destFile must have a parent, since getParentFile returns null otherwise; for a/b/c.log the
      // folder is a/b and the name is c.log.
      String unixFolder = toUnixPathIfNeeded(destFile.getParentFile().getPath());
      httpUploader.upload(streamToUpload, unixFolder, destFile.getName(), uploadState);
   }

   HttpUploader getHttpUploader(ProxySettings proxySettings) {
      // The stored username is split into a name part and a domain part, which the session sends
      // as separate login form fields.
      return new HttpUploader(host, port, getUsernameWithoutDomain(username), getDomainOnly(username),
                              password, proxySettings, this.connectionConfig);
   }

}
