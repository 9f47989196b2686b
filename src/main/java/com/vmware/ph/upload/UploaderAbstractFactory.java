package com.vmware.ph.upload;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.model.UploadServerInfo;

/**
 * Builds the uploader for the server that the upload server hands out.
 */
public interface UploaderAbstractFactory {

   /**
    * UploadService passes its maxRetries as the resume count and a new listener for each upload.
    */
   Uploader buildUploader(UploadServerInfo uploadServerInfo, ProxySettings proxySettings,
         TransferProgressListener uploadState, int maxResumesDuringEntireUploadBeforeFailure,
         HttpConnectionConfig connectionConfig);
}
