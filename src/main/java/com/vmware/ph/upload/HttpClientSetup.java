package com.vmware.ph.upload;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.Bug;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Builds the HTTP clients of the uploads from their connection settings.
 */
public final class HttpClientSetup {

   private HttpClientSetup() {
   }

   /**
    * Timeouts and connection limits come from the config, and so do the trust managers when it
    * has any; otherwise the JVM's default trust applies. The proxy, with its credentials when it
    * has them, is added to the given credentials provider unless it is {@link ProxySettings#NO_PROXY}.
    */
   public static HttpClientBuilder createHttpClientBuilder(final HttpConnectionConfig connectionConfig,
         final ProxySettings proxySettings, final CredentialsProvider credentialsProvider) {
      // One value serves as the connect, read and pool-wait timeout; 0 means no limit in
      // HttpClient.
      final int timeout = connectionConfig.getConnectionTimeout();
      // HttpClientBuilder applies the connection limits only when they are above 0, so 0 keeps the
      // pool's own defaults.
      final HttpClientBuilder builder = HttpClientBuilder.create()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                  .setConnectionRequestTimeout(timeout).build())
            .setMaxConnPerRoute(connectionConfig.getMaxConnectionsPerRoute())
            .setMaxConnTotal(connectionConfig.getMaxConnectionsTotal())
            .setDefaultCredentialsProvider(credentialsProvider);

      if (connectionConfig.getTrustManagers() != null) {
         try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered; only the given trust
            // managers decide which server certificates are accepted.
            sslContext.init(null, connectionConfig.getTrustManagers(), null);
            builder.setSSLContext(sslContext);
         } catch (final GeneralSecurityException e) {
            // Made unchecked, so callers need not declare it.
            throw new Bug(e.getMessage(), e);
         }
      }

      // A null proxy counts as a direct connection. The proxy credentials go into the caller's
      // provider, which therefore changes.
      if (proxySettings != null && !proxySettings.equals(ProxySettings.NO_PROXY)) {
         builder.setProxy(new HttpHost(proxySettings.getHostname(), proxySettings.getPort()));
         // Without a user name no proxy credentials are set, and the password is then ignored.
         if (proxySettings.getUsername() != null) {
            credentialsProvider.setCredentials(new AuthScope(proxySettings.getHostname(), proxySettings.getPort()),
                  new UsernamePasswordCredentials(proxySettings.getUsername(), proxySettings.getPassword()));
         }
      }
      return builder;
   }
}
