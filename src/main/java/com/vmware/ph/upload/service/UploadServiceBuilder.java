package com.vmware.ph.upload.service;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.upload.UploaderAbstractFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.net.ssl.TrustManager;

/**
 * Builds an {@link UploadService} for one upload server. Without further settings it connects
 * directly, with the JVM's default trust.
 */
public class UploadServiceBuilder {

   /**
    * The environments whose upload server addresses are in upload-service.properties.
    */
   public enum Environment {
      /**
       * Each name must be a key in upload-service.properties, since create looks it up with
       * name().
       */
      TESTING
   }

   private static final String ENVIRONMENTS_RESOURCE = "/upload-service.properties";

   private final String serverUrl;
   private final UploaderAbstractFactory uploaderFactory;
   /**
    * A direct connection unless withProxySettings replaces it.
    */
   private ProxySettings proxySettings = ProxySettings.NO_PROXY;
   /**
    * Null keeps the JVM's default trust.
    */
   private TrustManager[] trustManagers;
   /**
    * Left at 0, the timeout means no limit, the connection limits keep the pool's defaults, and
    * maxRetries allows a single try.
    */
   private int connectionTimeout;
   private int maxConnectionsPerRoute;
   private int maxConnectionsTotal;
   private int maxRetries;

   private UploadServiceBuilder(final String serverUrl, final UploaderAbstractFactory uploaderFactory) {
      this.serverUrl = serverUrl;
      this.uploaderFactory = uploaderFactory;
   }

   /**
    * Targets the upload server of the environment, as upload-service.properties gives it.
    */
   public static UploadServiceBuilder create(final Environment env, final UploaderAbstractFactory uploaderFactory) {
      final Properties environments = new Properties();
      try (InputStream in = UploadServiceBuilder.class.getResourceAsStream(ENVIRONMENTS_RESOURCE)) {
         environments.load(in);
      } catch (final IOException e) {
         // Made unchecked, so create declares no exception.
         throw new Bug("Cannot read " + ENVIRONMENTS_RESOURCE, e);
      }
      // An environment without an entry gives a null server URL.
      return new UploadServiceBuilder(environments.getProperty(env.name()), uploaderFactory);
   }

   /**
    * Targets the upload server at serverUrl, its address with the context path.
    */
   public static UploadServiceBuilder createForCustomServer(final String serverUrl,
         final UploaderAbstractFactory uploaderFactory) {
      return new UploadServiceBuilder(serverUrl, uploaderFactory);
   }

   public UploadServiceBuilder withProxySettings(final ProxySettings proxySettings) {
      this.proxySettings = proxySettings;
      return this;
   }

   public UploadServiceBuilder withTrustManagers(final TrustManager[] trustManagers) {
      this.trustManagers = trustManagers;
      return this;
   }

   /**
    * @param connectionTimeout in milliseconds
    */
   public UploadServiceBuilder withConnectionTimeout(final int connectionTimeout) {
      this.connectionTimeout = connectionTimeout;
      return this;
   }

   public UploadServiceBuilder withMaxConnectionsPerRoute(final int maxConnectionsPerRoute) {
      this.maxConnectionsPerRoute = maxConnectionsPerRoute;
      return this;
   }

   public UploadServiceBuilder withMaxConnectionsTotal(final int maxConnectionsTotal) {
      this.maxConnectionsTotal = maxConnectionsTotal;
      return this;
   }

   /**
    * @param maxRetries how many more times a failed upload is tried
    */
   public UploadServiceBuilder withMaxRetries(final int maxRetries) {
      this.maxRetries = maxRetries;
      return this;
   }

   /**
    * Each call makes a separate service, with its own thread pool, from the current values; later
    * setter calls do not change it.
    */
   public UploadService buildUploadService() {
      return new UploadService(serverUrl, uploaderFactory, proxySettings, maxRetries,
            new HttpConnectionConfig(connectionTimeout, maxConnectionsPerRoute, maxConnectionsTotal, trustManagers));
   }
}
