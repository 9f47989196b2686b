/*
 * Chooses and constructs an uploader for the algorithm named in the given server information.
 * buildUploader derives credentials once, then routes to one create method per supported
 * algorithm. Each create method copies protocol, host, port, chunk size and the split user name
 * and password out of that information. It passes the caller's proxy settings, progress listener,
 * resume limit and connection config through unchanged. Any algorithm without a create method
 * fails at once instead of returning null.
 */
package com.vmware.ph.support.upload.impl;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.upload.AbstractUploader;
import com.vmware.ph.upload.TransferProgressListener;
import com.vmware.ph.upload.Uploader;
import com.vmware.ph.upload.UploaderAbstractFactory;
import com.vmware.ph.upload.model.UploadAlgorithm;
import com.vmware.ph.upload.model.UploadServerInfo;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Creates JSCAPE7, JSCAPE8 or FTP uploader based on value of {@link UploadServerInfo}
 * parameter.
 */
public class UploaderFactory implements UploaderAbstractFactory {

   /**
    *
    * Build uploader for specific {@link UploadAlgorithm}
    *
    * @return uploader
    */
   @Override
   public Uploader buildUploader(UploadServerInfo uploadServerInfo,
      ProxySettings proxySettings, TransferProgressListener uploadState,
      int maxResumesDuringEntireUploadBeforeFailure,
      HttpConnectionConfig connectionConfig) {
      AbstractUploader uploader = null;

      UploadAlgorithm algorithm = uploadServerInfo.algorithm;

      // Credentials are parsed once here so that every branch receives the same user name and
      // password.
      UsernamePasswordCredentials creds = getCredentials(uploadServerInfo);

      // Switching on a null algorithm throws NullPointerException before any case is tried, so the
      // server info must name an algorithm.
      switch (algorithm) {
      case JSCAPE_REST_v7:
         uploader = createJs7Uploader(uploadServerInfo, proxySettings, uploadState,
            maxResumesDuringEntireUploadBeforeFailure, connectionConfig, creds);
         break;
      case JSCAPE_REST_v8:
         uploader = createJs8Uploader(uploadServerInfo, proxySettings, uploadState,
            maxResumesDuringEntireUploadBeforeFailure, connectionConfig, creds);
         break;
      case FTP_CLIENT_IN_PASSIVE_MODE:
         uploader = createFTPUploader(uploadServerInfo, proxySettings, uploadState,
            maxResumesDuringEntireUploadBeforeFailure, connectionConfig, creds);
         break;
      default:
         // Every algorithm other than the three handled above ends here, and no uploader is built.
         throw new Bug("Algorithm " + algorithm + " is not implemented.");
      }

      return uploader;
   }

   /**
    * The credentials field is a single string that UsernamePasswordCredentials splits at its first
    * colon into user name and password, so a password may contain colons but a user name may not.
    * Without a colon, the whole string becomes the user name and the password is null.
    */
   UsernamePasswordCredentials getCredentials(UploadServerInfo uploadServerInfo) {
      return new UsernamePasswordCredentials(uploadServerInfo.credentials);
   }

   AbstractUploader createJs7Uploader(UploadServerInfo uploadServerInfo,
      ProxySettings proxySettings, TransferProgressListener uploadState,
      int maxResumesDuringEntireUploadBeforeFailure,
      HttpConnectionConfig connectionConfig, UsernamePasswordCredentials creds) {
      // The JSCAPE 7 and FTP constructors take the same argument list in the same order.
      return new com.vmware.ph.support.upload.impl.http.js7.UploaderImpl(
         uploadServerInfo.urlProtocol, uploadServerInfo.urlHost,
         uploadServerInfo.urlPort, creds.getUserName(), creds.getPassword(),
         uploadServerInfo.chunkSize, proxySettings, uploadState,
         maxResumesDuringEntireUploadBeforeFailure, connectionConfig);
   }

   AbstractUploader createJs8Uploader(UploadServerInfo uploadServerInfo,
      ProxySettings proxySettings, TransferProgressListener uploadState,
      int maxResumesDuringEntireUploadBeforeFailure,
      HttpConnectionConfig connectionConfig, UsernamePasswordCredentials creds) {
      // Only the JSCAPE 8 constructor takes a source path, placed between the proxy settings and
      // the progress listener. This factory has no such path to supply.
      String sourceFullPathName = "";
      return new com.vmware.ph.client.upload.impl.http.js8.UploaderImpl(
         uploadServerInfo.urlProtocol, uploadServerInfo.urlHost,
         uploadServerInfo.urlPort, creds.getUserName(), creds.getPassword(),
         uploadServerInfo.chunkSize, proxySettings, sourceFullPathName,
         uploadState, maxResumesDuringEntireUploadBeforeFailure, connectionConfig);
   }

   AbstractUploader createFTPUploader(UploadServerInfo uploadServerInfo,
      ProxySettings proxySettings, TransferProgressListener uploadState,
      int maxResumesDuringEntireUploadBeforeFailure,
      HttpConnectionConfig connectionConfig, UsernamePasswordCredentials creds) {
      return new com.vmware.ph.support.upload.impl.ftp.UploaderImpl(
         uploadServerInfo.urlProtocol, uploadServerInfo.urlHost,
         uploadServerInfo.urlPort, creds.getUserName(), creds.getPassword(),
         uploadServerInfo.chunkSize, proxySettings, uploadState,
         maxResumesDuringEntireUploadBeforeFailure, connectionConfig);
   }

}
