package com.vmware.ph.support.upload.impl.http.js7;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.HttpClientSetup;
import com.vmware.ph.upload.TransferProgressListener;
import com.vmware.ph.upload.exception.HttpUploadFailedException;
import com.vmware.ph.upload.exception.UploadAuthenticationException;
import com.vmware.ph.upload.exception.UploadFailedException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A session with a web file site over HTTP requests using Apache HttpClient.
 * <p>
 * Separate sessions can be created and used independently - this is why the httpclient instances
 * are not static.<br/>
 * Session lifetime is one login-logout.
 * <p>
 * Limitations:
 * <ul>
 * <li>No support for renaming folders/files.</li>
 * <li>No support for Windows-style path separators directly.</li>
 * The user must replace the Windows-style separators with Unix-style separators before
 * sending the path/filename.
 * </ul>
 *
 */
class JscapeWebSession implements Session {
   /**
    * Upper limit, in characters, of the upload response text written to the log.
    */
   static final int MAX_RESPONSE_LENGTH = 2 * 1024;

   private static final Logger log = LoggerFactory.getLogger(JscapeWebSession.class);

   private final CloseableHttpClient httpclient;
   private final String hostname;

   private final boolean useHttps;

   /**
    * Creates a new client that uses the specified realm credentials, proxy settings and
    * connection configuration.
    *
    * @param hostname
    * @param username
    * @param password
    * @param domain
    * @param ps
    * @param connectionConfig
    */
   static CloseableHttpClient createClient(String hostname,
                                           String username,
                                           String password,
                                           String domain,
                                           ProxySettings ps,
                                           HttpConnectionConfig connectionConfig) {
      // Port -1 makes the credentials apply to any port on this host within the given realm.
      AuthScope authScope = new AuthScope(hostname, -1, domain);
      Credentials credentials = new UsernamePasswordCredentials(username, password);

      BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
      credentialsProvider.setCredentials(authScope, credentials);

      HttpClientBuilder httpClientBuilder = HttpClientSetup.createHttpClientBuilder(connectionConfig, ps, credentialsProvider);

      return httpClientBuilder.build();
   }


   /**
    * Creates a new session.
    *
    * @param hostname
    * @param username
    * @param password
    * @param domain
    * @param useHttps if true, HTTPS/SSL will be used, otherwise plain HTTP
    * @param proxySettings
    * @param connectionConfig
    * @throws UploadAuthenticationException If the session could not be established
    *         because of authentication problems.
    */
   public JscapeWebSession(String hostname,
                           String username,
                           String password,
                           String domain,
                           boolean useHttps,
                           ProxySettings proxySettings,
                           HttpConnectionConfig connectionConfig)
         throws UploadAuthenticationException {
      // The client is built before login, and login is sent in the constructor, so a constructed
      // session is already authenticated.
      this(createClient(hostname, username, password, domain, proxySettings, connectionConfig),
            hostname, username, password, domain, useHttps);
   }

   /**
    * Creates a new session.
    *
    * @param httpclient the client used for all requests of this session
    * @param hostname
    * @param username
    * @param password
    * @param domain
    * @param useHttps if true, HTTPS/SSL will be used, otherwise plain HTTP
    * @throws UploadAuthenticationException If the session could not be established
    *         because of authentication problems.
    */
   JscapeWebSession(CloseableHttpClient httpclient,
                    String hostname,
                    String username,
                    String password,
                    String domain,
                    boolean useHttps)
         throws UploadAuthenticationException {
      this.hostname = hostname;
      this.useHttps = useHttps;
      this.httpclient = httpclient;
      try {
         // A login answered with a status other than 200, or an I/O failure, is reported as an
         // authentication error, and the client is closed.
         loginPost(username, password, domain);
      } catch (IOException e) {
         close();
         String msg = "Authentication failed for user " + username;
         UploadAuthenticationException authenticationException = new UploadAuthenticationException(msg, e);
         log.error(msg + ". Throwing new " + authenticationException, e);
         throw authenticationException;
      }
   }

   @Override
   public void mkdir(String remotePath) throws IOException {
      log.info("Creating directory " + remotePath);
      doDirAction(remotePath, "mkdir");
   }

   @Override
   public void cwd(String remotePath) throws IOException {
      log.info("Changing directory to " + remotePath);
      doDirAction(remotePath, "cwd");
   }

   @Override
   public void upload(InputStream streamToUpload,
                      String remoteFileName,
                      TransferProgressListener iTransferProgressListener)
         throws IOException, UploadFailedException {
      log.info("Uploading on {} as {}.", hostname, remoteFileName);
      // The file goes as a multipart POST to the current folder set by an earlier cwd.
      HttpPost httppost = new HttpPost(toURI("action/upload"));
      InputStreamBody bin = new ProgressReportingInputStreamBody(streamToUpload, remoteFileName, iTransferProgressListener);
      assert bin.getMimeType().equals("application/octet-stream");
      MultipartEntityBuilder multiPartBuilder = MultipartEntityBuilder.create();
      multiPartBuilder.addPart("filename0", bin);
      httppost.setEntity(multiPartBuilder.build());
      HttpResponse response = httpclient.execute(httppost);
      logResponse(response);
      // The full response body is read into memory even though only 2048 characters are logged.
      String responseString = EntityUtils.toString(response.getEntity());
      // Example: a 5000-character response logs the first 2048 characters with total 5000.
      long length = responseString.length();
      // Only the beginning of a long response is logged
      if (length > MAX_RESPONSE_LENGTH) {
         responseString = responseString.substring(0,
                                                   MAX_RESPONSE_LENGTH);
      }
      log.info("First 2KB (out of total {} B) of response: {}",
                  length,
                  responseString);
      // The entity was already read by toString; this only ensures the connection is released.
      EntityUtils.consumeQuietly(response.getEntity());

      try {
         // Only a status other than 200 fails the upload; the response text is not inspected.
         checkResponse(response);
      } catch (IOException e) {
         String msg = "Could not upload file " + remoteFileName;
         HttpUploadFailedException e1 = new HttpUploadFailedException(msg, e);
         log.error(msg + ". Throwing new " + e1, e);
         throw e1;
      }
   }

   @Override
   public void close() {
      try {
         httpclient.close();
      } catch (IOException e) {
         log.debug("Could not close httpclient");
      }
   }

   /**
    * @param remotePath the remote folder to act on
    * @param dirActionName mkdir or cwd
    * @throws IOException
    */
   private void doDirAction(String remotePath,
                            String dirActionName) throws IOException {
      // Both mkdir and cwd use the same form, distinguished only by the action field; the other
      // fields are sent with fixed values.
      List<NameValuePair> data = new ArrayList<NameValuePair>();
      data.add(toPair("filename", remotePath));
      data.add(toPair("oldname", ""));
      data.add(toPair("sortedColumnIndex","null"));
      data.add(toPair("sortedAscending", "true"));
      data.add(toPair("action", dirActionName));
      postFormData(data, "action/");
   }

   private void postFormData(List<NameValuePair> data,
                             String path) throws IOException {
      URI uri = toURI(path);
      log.info("Preparing POST request to " + uri);
      HttpPost postReq = new HttpPost(uri);
      // The Referer is set to the request URI itself.
      postReq.addHeader("Referer", uri.toString());
      postReq.addHeader("Cache-Control", "no-cache");

      try {
         postReq.setEntity(new UrlEncodedFormEntity(data));
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException("Unexpected support error.", e);
      }
      postReq.addHeader("Content-Type", "application/x-www-form-urlencoded");
      log.debug("Request headers: " + Arrays.asList(postReq.getAllHeaders()));
      HttpResponse response = httpclient.execute(postReq);

      logResponse(response);
      checkResponse(response);
   }

   /**
    * Releases the response entity before checking the code, so the connection is freed even when
    * an exception follows.
    */
   private void checkResponse(HttpResponse response) throws IOException {
      StatusLine statusLine = response.getStatusLine();
      if (statusLine == null) {
         throw new IOException("No status line.");
      }

      EntityUtils.consumeQuietly(response.getEntity());
      int statusCode = statusLine.getStatusCode();
      if (statusCode != HttpStatus.SC_OK) {
         throw new IOException("Unexpected response code"
                               + statusCode
                               + ".");
      }
   }
   /**
    * Sends the POST login request.
    *
    * @param username
    * @param password
    * @param domain
    * @throws IOException also when the response status is not 200
    */
   private void loginPost(String username,
                          String password,
                          String domain) throws IOException {
      // Credentials travel in the form body, so they stay out of the URL.
      List<NameValuePair> data = new ArrayList<NameValuePair>();
      data.add(toPair("domain", domain));
      data.add(toPair("username", username));
      data.add(toPair("password", password));
      data.add(toPair("continue", "/action/cwd?filename=/"));
      postFormData(data, "action/login");
   }

   private void logResponse(HttpResponse response) {
      log.debug("Got response status line: " + response.getStatusLine());
      log.debug("Response entity: " + ((response.getEntity() != null) ? "present" : "missing"));
      log.debug("Response headers: " + Arrays.asList(response.getAllHeaders()));
   }

   private NameValuePair toPair(String name,
                                String value) {
      return new BasicNameValuePair(name, value);
   }

   private URI toURI(String path) {
      // The path is appended after a single slash, so callers pass it without a leading slash.
      return URI.create(String.format("http%s://%s/%s",
                                            useHttps ? "s" : "",
                                            hostname,
                                            path));
   }

   static class ProgressReportingInputStreamBody extends InputStreamBody {

      private final static Logger log = LoggerFactory.getLogger(ProgressReportingInputStreamBody.class);

      /**
       * Written on the upload thread; volatile lets other threads read the current count.
       */
      volatile long bytesSent = 0;
      private final long startTime = System.currentTimeMillis();
      private long lastLoggedTs = startTime;
      private long lastLoggedCount = 0;
      private final TransferProgressListener iTransferProgressListener;

      public ProgressReportingInputStreamBody(InputStream streamToUpload, String remoteFileName,
                                              TransferProgressListener iTransferProgressListener) {
         super(streamToUpload, remoteFileName);
         this.iTransferProgressListener = iTransferProgressListener;
      }

      @Override
      public void writeTo(OutputStream out) throws IOException {
         // Only write(int) is overridden; FilterOutputStream routes its array writes through it,
         // so every byte is counted, one call per byte.
         OutputStream decorated = new FilterOutputStream(out) {

            // Counts every written byte and reports the progress
            @Override
            public void write(int b) throws IOException {
               super.write(b);
               bytesSent++;
               onNewBytesSent();
            }
         };
         super.writeTo(decorated);
      }

      /**
       * Called once per byte: the listener is notified on every byte, while the rate is logged at
       * most once per second and never in the first second.
       */
      final void onNewBytesSent() {
         if (iTransferProgressListener != null) {
            iTransferProgressListener.notifyForTransferProgressUpdate(bytesSent);
         }
         long currentTime = System.currentTimeMillis();
         long timeDiff = currentTime - lastLoggedTs;
         // The first interval starts with the upload, so nothing is logged in the first second.
         if (timeDiff >= 1000) {
            double bytesDiff = bytesSent - lastLoggedCount;
            double KBperSec = (bytesDiff / 1024) / (timeDiff / 1000.0);
            double KBperSecAvg = (bytesSent / 1024.0) / ((currentTime - startTime) / 1000.0);
            log.debug(String.format("avg %.2f KB/sec (current %.2f KB/sec)",
                                       KBperSecAvg, KBperSec));
            lastLoggedTs = currentTime;
            lastLoggedCount = bytesSent;
         }
      }
   }
}
