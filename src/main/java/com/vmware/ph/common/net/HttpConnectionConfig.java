package com.vmware.ph.common.net;

import javax.net.ssl.TrustManager;

/**
 * Timeout, connection limits and trust settings of the connections that an upload opens.
 */
public final class HttpConnectionConfig {

   /**
    * HttpClientSetup uses this as the connect, read and pool-wait timeout alike; 0 there means
    * waiting without limit.
    */
   private final int connectionTimeout;
   private final int maxConnectionsPerRoute;
   private final int maxConnectionsTotal;
   /**
    * The array is kept as passed, not copied.
    */
   private final TrustManager[] trustManagers;

   /**
    * @param connectionTimeout in milliseconds, for connecting and for each read
    * @param trustManagers null for the JVM's default trust
    */
   public HttpConnectionConfig(final int connectionTimeout, final int maxConnectionsPerRoute,
         final int maxConnectionsTotal, final TrustManager[] trustManagers) {
      this.connectionTimeout = connectionTimeout;
      this.maxConnectionsPerRoute = maxConnectionsPerRoute;
      this.maxConnectionsTotal = maxConnectionsTotal;
      this.trustManagers = trustManagers;
   }

   public int getConnectionTimeout() {
      return connectionTimeout;
   }

   public int getMaxConnectionsPerRoute() {
      return maxConnectionsPerRoute;
   }

   public int getMaxConnectionsTotal() {
      return maxConnectionsTotal;
   }

   public TrustManager[] getTrustManagers() {
      return trustManagers;
   }
}
