package com.vmware.ph.upload;

import java.io.InputStream;

/**
 * Uploads content to one upload server.
 */
public interface Uploader {

   /**
    * Uploads the whole stream to the remote path name and closes the stream.
    */
   void upload(InputStream streamToUpload, String remotePathName) throws Exception;
}
