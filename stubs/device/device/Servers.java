/*
 * Stand-in for the servers the app talks to (not part of this project), on this machine's port
 * 19000; stubs/hosts points the code's .example host names here:
 *   POST /device_authorize  the login server's consent log over TLS, on 127.0.0.2: prints and keeps
 *                           each form (its key is stubs/login-server.p12, which the app's JVM trusts)
 *   POST /upload            the chat server's upload api: keeps the multipart file, answers {"data":{"url":...}}
 *   GET  /files/NAME        files for download: uploads and whatever was put() here
 */
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {
    public static final int PORT = 19000;
    public static final String FILES_URL = "http://cs.server.example:" + PORT + "/files/";
    public static final String UPLOAD_URL = "http://cs.server.example:" + PORT + "/upload";

    /** Every form posted to /device_authorize, in order. */
    public static final List<String> FORMS = new CopyOnWriteArrayList<>();

    private static HttpServer server;
    private static HttpsServer login;
    private static Path files;

    private Servers() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        files = Files.createTempDirectory("server-files");
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            login = HttpsServer.create(new InetSocketAddress("127.0.0.2", PORT), 0);
        } catch (BindException e) {
            throw new IOException("port " + PORT + " is taken: is another run of the app still going?", e);
        }
        login.setHttpsConfigurator(new HttpsConfigurator(loginTls()));
        login.createContext("/device_authorize", Servers::authorize);
        login.start();
        server.createContext("/upload", Servers::upload);
        server.createContext("/files/", Servers::file);
        server.start();
    }

    /** The login server's key: the store that the JVM trusts (-Djavax.net.ssl.trustStore) holds it. */
    private static SSLContext loginTls() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            // the JDK's TLS sets itself up on its first engine: here, before Robolectric puts its own provider first
            tls.createSSLEngine();
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Puts a file up for download and gives its address. */
    public static String put(String name, byte[] content) throws IOException {
        Files.write(files.resolve(name), content);
        return FILES_URL + name;
    }

    private static void authorize(HttpExchange exchange) throws IOException {
        String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        FORMS.add(form);
        System.out.println("[login server] device_authorize: " + form);
        answer(exchange, 200, "{\"code\":0}");
    }

    private static void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        if (!boundary.find()) {
            answer(exchange, 400, "{\"msg\":\"not multipart\"}");
            return;
        }
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
            if (name.find()) {
                String fileName = Path.of(name.group(1)).getFileName().toString();
                byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                String url = put(fileName, content);
                System.out.println("[chat server] upload: " + fileName + " (" + content.length + " bytes)");
                answer(exchange, 200, "{\"data\":{\"url\":\"" + url + "\"}}");
                return;
            }
        }
        answer(exchange, 400, "{\"msg\":\"no file\"}");
    }

    private static void file(HttpExchange exchange) throws IOException {
        Path path = files.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!path.startsWith(files) || !Files.isRegularFile(path)) {
            answer(exchange, 404, "not found");
            return;
        }
        byte[] content = Files.readAllBytes(path);
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
