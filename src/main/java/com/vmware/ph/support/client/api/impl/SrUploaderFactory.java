/*
 * Builds SrUploader instances. Each public overload creates an UploadServiceBuilder with a new
 * UploaderFactory, either for a named environment or for a custom server URL. Every overload then
 * hands off to the private getSrUploader, which applies the optional proxy and trusted
 * certificates, the fixed pool limits, retries and timeout. It then builds the UploadService and
 * wraps it in SrUploaderImpl. Overloads without retry or timeout arguments use the class defaults.
 * The class keeps no mutable state, so each call yields a separate uploader.
 */
package com.vmware.ph.support.client.api.impl;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.support.client.api.SrUploader;
import com.vmware.ph.support.upload.impl.UploaderFactory;
import com.vmware.ph.upload.UploaderAbstractFactory;
import com.vmware.ph.upload.service.UploadService;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.UUID;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SrUploaderFactory {

   private static final Logger log = LoggerFactory.getLogger(SrUploaderFactory.class);

   /**
    * Retry count used by the overloads that take no maxRetries argument.
    */
   private static final int MAX_RETRIES_DEFAULT = 3;

   /**
    * Pool limits applied to every uploader this class builds; no overload lets a caller change
    * them.
    */
   private static final int maxConnectionsTotal = 30;
   private static final int maxConnectionsPerRoute = 10;
   /**
    * Timeout passed to withConnectionTimeout by the overloads that take no connectionTimeout
    * argument.
    */
   private static final int CONNECTION_TIMEOUT_DEFAULT = 3600000;

   private SrUploaderFactory() {
   }

   /**
    * Uses no proxy, the TESTING environment and no extra certificates, reaching the shared path
    * through the three-argument overload with default retries and timeout.
    */
   public static SrUploader getSrUploader() {
      return getSrUploader(null, UploadServiceBuilder.Environment.TESTING, null);
   }

   public static SrUploader getSrUploader(final ProxySettings proxySettings, final UploadServiceBuilder.Environment env) {
      final UploaderAbstractFactory uploaderFactory = new UploaderFactory();
      final UploadServiceBuilder uploadServiceBuilder = UploadServiceBuilder.create(env, uploaderFactory);

      return getSrUploader(uploadServiceBuilder, proxySettings, null, MAX_RETRIES_DEFAULT, CONNECTION_TIMEOUT_DEFAULT);
   }

   public static SrUploader getSrUploader(final ProxySettings proxySettings, final UploadServiceBuilder.Environment env, final int maxRetries, final int connectionTimeout) {
      final UploaderAbstractFactory uploaderFactory = new UploaderFactory();
      final UploadServiceBuilder uploadServiceBuilder = UploadServiceBuilder.create(env, uploaderFactory);

      return getSrUploader(uploadServiceBuilder, proxySettings, null, maxRetries, connectionTimeout);
   }

   /**
    * A null certificate array leaves the builder's trust settings untouched. A non-null array must
    * be non-empty and free of null entries, or createTrustedManagersFromCertificates rejects it.
    */
   public static SrUploader getSrUploader(final ProxySettings proxySettings, final UploadServiceBuilder.Environment env, final X509Certificate[] trustedCertificates) {
      final UploaderAbstractFactory uploaderFactory = new UploaderFactory();
      final UploadServiceBuilder uploadServiceBuilder = UploadServiceBuilder.create(env, uploaderFactory);

      return getSrUploader(uploadServiceBuilder, proxySettings, trustedCertificates, MAX_RETRIES_DEFAULT, CONNECTION_TIMEOUT_DEFAULT);
   }

   public static SrUploader getSrUploader(final ProxySettings proxySettings, final UploadServiceBuilder.Environment env, final X509Certificate[] trustedCertificates, final int maxRetries, final int connectionTimeout) {
      final UploaderAbstractFactory uploaderFactory = new UploaderFactory();
      final UploadServiceBuilder uploadServiceBuilder = UploadServiceBuilder.create(env, uploaderFactory);

      return getSrUploader(uploadServiceBuilder, proxySettings, trustedCertificates, maxRetries, connectionTimeout);
   }

   /**
    * Same assembly as the environment overloads, but the builder comes from createForCustomServer
    * with the given URL; the console example calls this with a null proxy and null certificates.
    */
   public static SrUploader getSrUploaderForCustomerServer(final ProxySettings proxySettings,
         final String serverUrl, final X509Certificate[] trustedCertificates) {

      final UploaderAbstractFactory uploaderFactory = new UploaderFactory();
      final UploadServiceBuilder uploadServiceBuilder =
            UploadServiceBuilder.createForCustomServer(serverUrl, uploaderFactory);

      return getSrUploader(uploadServiceBuilder, proxySettings, trustedCertificates, MAX_RETRIES_DEFAULT,
            CONNECTION_TIMEOUT_DEFAULT);
   }

   public static SrUploader getSrUploaderForCustomerServer(final ProxySettings proxySettings,
         final String serverUrl, final X509Certificate[] trustedCertificates, final int maxRetries,
         final int connectionTimeout) {

      final UploaderAbstractFactory uploaderFactory = new UploaderFactory();
      final UploadServiceBuilder uploadServiceBuilder =
            UploadServiceBuilder.createForCustomServer(serverUrl, uploaderFactory);

      return getSrUploader(uploadServiceBuilder, proxySettings, trustedCertificates, maxRetries, connectionTimeout);

   }

   /**
    * Proxy settings and trust managers are applied only when supplied. Timeout, pool limits and
    * retries are set on every call.
    */
   private static SrUploader getSrUploader(UploadServiceBuilder uploadServiceBuilder, final ProxySettings proxySettings, final X509Certificate[] trustedCertificates,
         final int maxRetries, final int connectionTimeout) {

      if (proxySettings != null) {
         uploadServiceBuilder.withProxySettings(proxySettings);
      }

      // Arrays.toString renders a null array as "null", so this line also works when no
      // certificates are given.
      log.debug("Creating SrUploader with trustedCertificates = " + Arrays.toString(trustedCertificates));

      if (trustedCertificates != null) {
         final TrustManager[] trustManagers = createTrustedManagersFromCertificates(trustedCertificates);
         uploadServiceBuilder.withTrustManagers(trustManagers);
      }

      // The chained settings are applied after any proxy and trust managers, and the builder
      // returned by the chain is the one used to build the service.
      uploadServiceBuilder = uploadServiceBuilder.withConnectionTimeout(connectionTimeout).withMaxConnectionsPerRoute(maxConnectionsPerRoute).withMaxConnectionsTotal(maxConnectionsTotal).withMaxRetries(maxRetries);

      final UploadService uploadService = uploadServiceBuilder.buildUploadService();

      return new SrUploaderImpl(uploadService);
   }

   /**
    * Creates an in-memory key store of the platform default type and adds each certificate as a
    * trusted entry. A TrustManagerFactory of the default algorithm is initialised from that store,
    * so the returned managers take their trust anchors from exactly these certificates.
    */
   private static TrustManager[] createTrustedManagersFromCertificates(final X509Certificate[] certs) {
      // An empty array or a null element fails here with IllegalArgumentException, before any key
      // store work.
      Validate.notEmpty(certs);
      Validate.noNullElements(certs);

      try {
         final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
         // Loading with a null stream and null password creates an empty store, and a key store
         // must be loaded before entries can be set.
         ks.load(null, null);

         for (final X509Certificate cert : certs) {
            // The alias is the subject name plus a random UUID, so two certificates with the same
            // subject get separate entries instead of one replacing the other.
            ks.setCertificateEntry(cert.getSubjectDN().getName() + "_" + UUID.randomUUID(), cert);
         }

         final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         factory.init(ks);

         return factory.getTrustManagers();
      } catch (IOException | NoSuchAlgorithmException | KeyStoreException | CertificateException e) {
         log.error(e.getMessage(), e);
         throw new Bug(e.getMessage(), e);
      }
   }

}
