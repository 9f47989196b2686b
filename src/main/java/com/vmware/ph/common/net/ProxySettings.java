package com.vmware.ph.common.net;

import java.util.Objects;

/**
 * The HTTP proxy that connections go through; {@link #NO_PROXY} means a direct connection.
 */
public final class ProxySettings {

   /**
    * Null host, port 0 and no credentials; since equals compares fields, any instance with these
    * values also means a direct connection.
    */
   public static final ProxySettings NO_PROXY = new ProxySettings(null, 0, null, null);

   private final String hostname;
   private final int port;
   private final String username;
   private final String password;

   /**
    * The user name and password may be null for a proxy that asks for no credentials.
    */
   public ProxySettings(final String hostname, final int port, final String username, final String password) {
      this.hostname = hostname;
      this.port = port;
      this.username = username;
      this.password = password;
   }

   public String getHostname() {
      return hostname;
   }

   public int getPort() {
      return port;
   }

   public String getUsername() {
      return username;
   }

   public String getPassword() {
      return password;
   }

   /**
    * The password takes part, so two settings for one proxy with different credentials are not
    * equal; a null argument gives false through instanceof.
    */
   @Override
   public boolean equals(final Object obj) {
      if (!(obj instanceof ProxySettings)) {
         return false;
      }
      final ProxySettings other = (ProxySettings) obj;
      return port == other.port && Objects.equals(hostname, other.hostname)
            && Objects.equals(username, other.username) && Objects.equals(password, other.password);
   }

   @Override
   public int hashCode() {
      return Objects.hash(hostname, port, username, password);
   }
}
