package com.vmware.ph.client.upload.impl.http.js8;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.AbstractUploader;
import com.vmware.ph.upload.HttpClientSetup;
import com.vmware.ph.upload.TransferProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploader that sends a stream in chunks of at most chunkSize bytes, each in its own HTTP request
 * that names the remote path and the chunk's offset.
 */
public class UploaderImpl extends AbstractUploader {

   private static final Logger log = LoggerFactory.getLogger(UploaderImpl.class);

   private final HttpConnectionConfig connectionConfig;

   public UploaderImpl(String protocol, String host, int port, String username, String password, long chunkSize,
                       ProxySettings ps, String sourceFullPathName, TransferProgressListener progressListener,
                       int maxResumesBeforeFailure, HttpConnectionConfig connectionConfig) {
      super(protocol, host, port, username, password, chunkSize, ps, sourceFullPathName, progressListener,
            maxResumesBeforeFailure);
      this.connectionConfig = connectionConfig;
   }

   /**
    * Sends the chunks from the offset that uploadState has reached, so that a try after a failed
    * one goes on where that one stopped; a status other than 200 fails the try.
    */
   @Override
   protected void uploadOverride(final InputStream streamToUpload, final File destFile,
         final boolean shouldCreateFolders, final ProxySettings ps) throws Exception {
      // The path is sent as a query parameter, so it needs "/" separators whatever the local
      // platform.
      final String remotePath = toUnixPathIfNeeded(destFile.getPath());
      final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
      // These credentials apply only to the upload server's host and port; HttpClientSetup adds
      // the proxy's to the same provider.
      credentialsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(username, password));
      // One context for all chunks, so that the credentials accepted for the first go with the others.
      final HttpClientContext context = HttpClientContext.create();
      // One buffer serves every chunk; only its first length bytes are sent, so bytes left over
      // from a longer earlier chunk never go out.
      final byte[] chunk = new byte[(int) chunkSize];
      // Each try gets a stream from the first byte, so the bytes the server already accepted are
      // skipped; skipFully fails if the stream is shorter than that.
      long offset = uploadState.getUploadProgress();
      IOUtils.skipFully(streamToUpload, offset);
      try (CloseableHttpClient client = HttpClientSetup.createHttpClientBuilder(connectionConfig, ps, credentialsProvider).build()) {
         int length;
         // read fills the buffer unless the stream ends, so only the last chunk is short: 200,000
         // bytes with chunkSize 65,536 go at offsets 0, 65536, 131072 and 196608, the last with
         // 3,392 bytes. An empty stream sends no request.
         while ((length = IOUtils.read(streamToUpload, chunk)) > 0) {
            final HttpPut request = new HttpPut(new URIBuilder().setScheme(protocol).setHost(host).setPort(port)
                  .setPath("/upload").addParameter("path", remotePath)
                  .addParameter("offset", String.valueOf(offset)).build());
            request.setEntity(new ByteArrayEntity(chunk, 0, length));
            try (CloseableHttpResponse response = client.execute(request, context)) {
               // Reading the body to its end lets the connection serve the next chunk.
               EntityUtils.consumeQuietly(response.getEntity());
               if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                  throw new IOException("Could not upload " + remotePath + " at offset " + offset + ": "
                        + response.getStatusLine());
               }
            }
            // Progress moves only after a 200, so a try that fails sends the failed chunk again
            // from the same offset.
            offset += length;
            uploadState.notifyForTransferProgressUpdate(offset);
            log.debug("Sent {} bytes of {}", offset, remotePath);
         }
      }
   }
}
