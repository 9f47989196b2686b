package com.vmware.ph.upload.service;

import com.google.gson.Gson;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.HttpClientSetup;
import com.vmware.ph.upload.TransferProgressListener;
import com.vmware.ph.upload.UploaderAbstractFactory;
import com.vmware.ph.upload.model.UploadServerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads streams in the background: the upload server tells where each upload goes, and the
 * uploader that the factory builds for it sends the stream there.
 */
public class UploadService {

   private static final Logger log = LoggerFactory.getLogger(UploadService.class);

   private final String serverUrl;
   private final UploaderAbstractFactory uploaderFactory;
   private final ProxySettings proxySettings;
   private final int maxRetries;
   private final HttpConnectionConfig connectionConfig;
   /**
    * Daemon threads, so that a waiting upload does not keep the JVM alive.
    */
   private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
      // A cached pool starts a thread whenever no idle one is free, with no upper bound; idle
      // threads end after 60 seconds. All are named "upload".
      final Thread thread = new Thread(runnable, "upload");
      thread.setDaemon(true);
      return thread;
   });

   /**
    * Package-private: services are made through UploadServiceBuilder.
    */
   UploadService(final String serverUrl, final UploaderAbstractFactory uploaderFactory,
         final ProxySettings proxySettings, final int maxRetries, final HttpConnectionConfig connectionConfig) {
      this.serverUrl = serverUrl;
      this.uploaderFactory = uploaderFactory;
      this.proxySettings = proxySettings;
      this.maxRetries = maxRetries;
      this.connectionConfig = connectionConfig;
   }

   /**
    * Starts the upload of the stream to remoteFileName and returns at once; the Future fails with
    * the upload's failure.
    *
    * @param size not used: the stream is read to its end
    */
   public Future<?> upload(final String collectorId, final String instanceId, final String uploadId,
         final String remoteFileName, final InputStream stream, final long size) {
      // Returning null makes this a Callable, so checked exceptions from either step reach the
      // Future as the cause of its ExecutionException.
      return executor.submit(() -> {
         final UploadServerInfo serverInfo = getUploadServerInfo(collectorId, instanceId, uploadId);
         log.debug("Uploading {} over {} to {}", remoteFileName, serverInfo.algorithm, serverInfo.urlHost);
         // A new listener per upload keeps one upload's progress from resuming another.
         uploaderFactory.buildUploader(serverInfo, proxySettings, new TransferProgressListener(), maxRetries,
               connectionConfig).upload(stream, remoteFileName);
         return null;
      });
   }

   /**
    * Asks the upload server where this upload goes.
    */
   private UploadServerInfo getUploadServerInfo(final String collectorId, final String instanceId,
         final String uploadId) throws Exception {
      final HttpGet request = new HttpGet(new URIBuilder(serverUrl + "/upload-server-info")
            .addParameter("collectorId", collectorId).addParameter("instanceId", instanceId)
            .addParameter("uploadId", uploadId).build());
      // A new client for each request, with an empty credentials provider that only proxy
      // credentials can fill.
      try (CloseableHttpClient client = HttpClientSetup
            .createHttpClientBuilder(connectionConfig, proxySettings, new BasicCredentialsProvider()).build();
            CloseableHttpResponse response = client.execute(request)) {
         // The body is read before the status check so that an error message can include it; this
         // also consumes the entity.
         final String body = EntityUtils.toString(response.getEntity());
         if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("The upload server answered " + response.getStatusLine() + ": " + body);
         }
         // Gson ignores keys that UploadServerInfo lacks; an algorithm name it does not know
         // leaves that field null.
         return new Gson().fromJson(body, UploadServerInfo.class);
      }
   }
}
