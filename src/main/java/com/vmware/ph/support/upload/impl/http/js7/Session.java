package com.vmware.ph.support.upload.impl.http.js7;

import com.vmware.ph.upload.TransferProgressListener;
import com.vmware.ph.upload.exception.UploadFailedException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * An authenticated client session with a server for action requests.
 * <p>
 * ASSUMPTION: the caller always reads from streamToUpload successfully until
 * the end of stream or until a protocol exception is thrown.
 *
 */
interface Session extends Closeable {

   /**
    * Implementations throw IOException when the server does not confirm the request.
    */
   public void mkdir(String remotePath) throws IOException;

   public void cwd(String remotePath) throws IOException;

   /**
    * Uploads data from specified InputStream to the current remote folder
    * under the specified name.
    */
   public void upload(InputStream streamToUpload,
                      String remoteFileName,
                      TransferProgressListener iTransferProgressListener) throws IOException, UploadFailedException;

}
