/*
 * The constructor first starts either an embedded FTP server or an HTTPS site on a free port and
 * copies that port and protocol into info. Only after that does it start the plain HTTP server
 * that returns info as JSON. For JSCAPE_REST_v7, the port is folded into urlHost and the domain
 * into credentials. The js7 handler keeps each logged-in session's current folder in a map keyed
 * by its cookie; cwd replaces that folder and upload writes into it. mkdir and cwd resolve their
 * filename against the root folder, not the session's current one. Each js8 chunk is written into
 * the file at its offset, so chunks need not arrive in order.
 */
package stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.ph.upload.model.UploadAlgorithm;
import com.vmware.ph.upload.model.UploadServerInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * STAND-IN for the customer-hosted upload server, for running and testing the uploader on this
 * machine; it is not the real server. It answers UploadService's request with the
 * UploadServerInfo of the server kind that it was started for, with credentials that it made, and
 * runs that server, storing the uploads under the folder that it was given:
 * <ul>
 * <li>FTP_CLIENT_IN_PASSIVE_MODE: an FTP server (Apache FtpServer) for that user.</li>
 * <li>JSCAPE_REST_v7: a web file site over HTTPS: action/login, with the credentials in its posted
 * form, opens a session, action/ does mkdir and cwd, action/upload stores the part filename0 in
 * the session's current folder.</li>
 * <li>JSCAPE_REST_v8: over HTTPS with basic authentication, PUT upload?path=..&offset=.. writes
 * each chunk at its offset.</li>
 * </ul>
 * Usage: UploadServerStandIn KIND FOLDER [PORT], KIND being one of the names above and PORT the
 * port of the upload server's address (default 18080).
 */
public class UploadServerStandIn implements Closeable {

   public static final int DEFAULT_PORT = 18080;
   /** Small, so that an upload of a few hundred KB goes in several chunks. */
   static final long CHUNK_SIZE = 64 * 1024;
   static final String KEYSTORE = "stubs/localhost.p12";
   static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
   static final String DOMAIN = "uploads";

   private static final Pattern UPLOAD_PART = Pattern.compile("name=\"filename0\"; filename=\"([^\"]+)\"");

   private final File folder;
   private final String username = "sr-" + UUID.randomUUID().toString().substring(0, 8);
   private final String password = UUID.randomUUID().toString();
   private final UploadServerInfo info = new UploadServerInfo();
   /** The current folder of each js7 session, by its cookie. */
   private final Map<String, File> sessions = new ConcurrentHashMap<>();
   private final HttpServer infoServer;
   private HttpsServer webSite;
   private FtpServer ftpServer;

   public UploadServerStandIn(final UploadAlgorithm kind, final File folder, final int port) throws Exception {
      this.folder = folder;
      folder.mkdirs();
      info.algorithm = kind;
      info.chunkSize = CHUNK_SIZE;
      info.urlHost = "localhost";
      info.credentials = username + ":" + password;
      if (kind == UploadAlgorithm.FTP_CLIENT_IN_PASSIVE_MODE) {
         startFtpServer();
      } else {
         startWebSite();
      }
      infoServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
      infoServer.createContext("/upload-server-info", exchange -> respond(exchange, 200, new Gson().toJson(info)));
      infoServer.start();
   }

   /** The address to give the uploader: the upload server's, without a context path. */
   public String getUrl() {
      return "http://localhost:" + infoServer.getAddress().getPort();
   }

   /** The certificate of the HTTPS site. */
   public static X509Certificate certificate() throws Exception {
      return (X509Certificate) loadKeyStore().getCertificate("localhost");
   }

   @Override
   public void close() {
      infoServer.stop(0);
      if (webSite != null) {
         webSite.stop(0);
      }
      if (ftpServer != null) {
         ftpServer.stop();
      }
   }

   private void startFtpServer() throws Exception {
      final FtpServerFactory serverFactory = new FtpServerFactory();
      final ListenerFactory listenerFactory = new ListenerFactory();
      listenerFactory.setServerAddress("localhost");
      listenerFactory.setPort(0);
      serverFactory.addListener("default", listenerFactory.createListener());
      final BaseUser user = new BaseUser();
      user.setName(username);
      user.setPassword(password);
      user.setHomeDirectory(folder.getAbsolutePath());
      user.setAuthorities(List.of(new WritePermission()));
      serverFactory.getUserManager().save(user);
      ftpServer = serverFactory.createServer();
      ftpServer.start();
      info.urlProtocol = "ftp";
      info.urlPort = serverFactory.getListener("default").getPort();
   }

   private void startWebSite() throws Exception {
      final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(loadKeyStore(), KEYSTORE_PASSWORD);
      final SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(keyManagers.getKeyManagers(), null, null);
      webSite = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
      webSite.setHttpsConfigurator(new HttpsConfigurator(sslContext));
      webSite.createContext("/action/", this::js7Action);
      webSite.createContext("/upload", this::js8Chunk);
      webSite.start();
      info.urlProtocol = "https";
      info.urlPort = webSite.getAddress().getPort();
      if (info.algorithm == UploadAlgorithm.JSCAPE_REST_v7) {
         // The js7 uploader ignores the port, so the host carries it; the user name carries the domain.
         info.urlHost = "localhost:" + info.urlPort;
         info.credentials = DOMAIN + "\\" + info.credentials;
      }
   }

   private void js7Action(final HttpExchange exchange) throws IOException {
      final String path = exchange.getRequestURI().getPath();
      if (path.equals("/action/login")) {
         final Map<String, String> params = params(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
         if (!DOMAIN.equals(params.get("domain")) || !username.equals(params.get("username"))
               || !password.equals(params.get("password"))) {
            respond(exchange, 401, "Wrong credentials");
            return;
         }
         final String session = UUID.randomUUID().toString();
         sessions.put(session, folder);
         exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
         respond(exchange, 200, "Logged in");
         return;
      }
      final String cookie = exchange.getRequestHeaders().getFirst("Cookie");
      final String session = cookie == null ? "" : cookie.replaceFirst(".*session=([^;]*).*", "$1");
      if (!sessions.containsKey(session)) {
         respond(exchange, 403, "Not logged in");
      } else if (path.equals("/action/upload")) {
         final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
         final byte[] boundary = contentType.substring(contentType.indexOf("boundary=") + 9).getBytes(StandardCharsets.ISO_8859_1);
         final MultipartStream multipart = new MultipartStream(exchange.getRequestBody(), boundary, 8192, null);
         for (boolean next = multipart.skipPreamble(); next; next = multipart.readBoundary()) {
            final Matcher part = UPLOAD_PART.matcher(multipart.readHeaders());
            if (!part.find()) {
               multipart.discardBodyData();
               continue;
            }
            try (OutputStream out = new FileOutputStream(new File(sessions.get(session), part.group(1)))) {
               multipart.readBodyData(out);
            }
         }
         respond(exchange, 200, "Uploaded");
      } else {
         final Map<String, String> form = params(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
         final File target = new File(folder, form.get("filename"));
         if ("mkdir".equals(form.get("action")) && (target.isDirectory() || target.mkdirs())) {
            respond(exchange, 200, "Created");
         } else if ("cwd".equals(form.get("action")) && target.isDirectory()) {
            sessions.put(session, target);
            respond(exchange, 200, "Changed");
         } else {
            respond(exchange, 400, "Cannot " + form.get("action") + " " + target);
         }
      }
   }

   private void js8Chunk(final HttpExchange exchange) throws IOException {
      final byte[] chunk = IOUtils.toByteArray(exchange.getRequestBody());
      final String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
      if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
         exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"upload\"");
         respond(exchange, 401, "Unauthorized");
         return;
      }
      final Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
      final File target = new File(folder, params.get("path"));
      target.getParentFile().mkdirs();
      try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
         file.seek(Long.parseLong(params.get("offset")));
         file.write(chunk);
      }
      respond(exchange, 200, "Stored");
   }

   private static Map<String, String> params(final String encoded) {
      final Map<String, String> params = new HashMap<>();
      for (final NameValuePair pair : URLEncodedUtils.parse(encoded, StandardCharsets.UTF_8)) {
         params.put(pair.getName(), pair.getValue());
      }
      return params;
   }

   private static void respond(final HttpExchange exchange, final int status, final String body) throws IOException {
      final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(bytes);
      }
   }

   private static KeyStore loadKeyStore() throws Exception {
      final KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(KEYSTORE)) {
         keyStore.load(in, KEYSTORE_PASSWORD);
      }
      return keyStore;
   }

   public static void main(final String[] args) throws Exception {
      final int port = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_PORT;
      final UploadServerStandIn standIn = new UploadServerStandIn(UploadAlgorithm.valueOf(args[0]), new File(args[1]), port);
      System.out.println("Upload server stand-in (" + args[0] + ") at " + standIn.getUrl() + ", storing under " + args[1]);
   }
}
