/*
 * Starts the stand-ins for the two servers the app calls, which can't be had here: AuthServer (the
 * OpenID Connect provider) and ApiServer (the app's web API). Surefire runs this class as its run
 * listener, so they are up before the first test or the start, on https://127.0.0.1:443; the JVM
 * setting in pom.xml maps both host names there (stubs/hosts) and trusts this key. The key is the
 * trust store that setting names, made with keytool where there is none. The users, their
 * despachantes and the notices already processed come from the JSON file that -Dstubs.data names.
 */

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs extends RunListener {

    private HttpsServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        String keyStoreFile = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (!new File(keyStoreFile).exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keystore", keyStoreFile, "-storetype", "PKCS12", "-storepass", password,
                    "-alias", "stubs", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=stubs",
                    "-ext", "SAN=dns:oauth.auth-server.example,dns:oauth.servicio.example").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool no pudo crear " + keyStoreFile);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        JsonObject data;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(System.getProperty("stubs.data")), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(in).getAsJsonObject();
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        AuthServer authServer = new AuthServer(data.getAsJsonArray("usuarios"));
        authServer.register(server);
        new ApiServer(authServer, data.getAsJsonArray("avisos")).register(server);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @Override
    public void testRunFinished(Result result) {
        server.stop(0);
    }

    static Map<String, String> parameters(String encoded) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }

    static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        InputStream in = exchange.getRequestBody();
        for (int read; (read = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, read);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // application/json takes no charset parameter: JSON is UTF-8 (RFC 8259).
        exchange.getResponseHeaders().set("Content-Type",
                contentType.startsWith("text/") ? contentType + "; charset=utf-8" : contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }
}
