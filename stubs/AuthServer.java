/*
 * A plain stand-in for the OpenID Connect provider at https://oauth.auth-server.example: the
 * discovery document, a sign-in page where the person says which user of the data file signs in,
 * the token endpoint (an authorization code once, with the PKCE verifier that matches its
 * challenge, or a refresh token) and the end-session endpoint. It checks no password and signs no
 * token: the id token's payload carries the user's numeric id as sub.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AuthServer {
    private static final String ISSUER = "https://oauth.auth-server.example";

    private final JsonArray usuarios;
    private final SecureRandom random = new SecureRandom();
    /** Each code issued by the sign-in page, with the user and the PKCE challenge it was given for. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> refreshTokens = new ConcurrentHashMap<>();

    AuthServer(JsonArray usuarios) {
        this.usuarios = usuarios;
    }

    void register(HttpServer server) {
        server.createContext("/.well-known/openid-configuration", this::discovery);
        server.createContext("/connect/authorize", this::authorize);
        server.createContext("/connect/token", this::token);
        server.createContext("/connect/endsession", this::endSession);
    }

    JsonArray usuarios() {
        return usuarios;
    }

    /** The user that an access token was issued to, or null. */
    JsonObject usuarioDelToken(String accessToken) {
        return accessToken == null ? null : accessTokens.get(accessToken);
    }

    private void discovery(HttpExchange exchange) throws IOException {
        JsonObject doc = new JsonObject();
        doc.addProperty("issuer", ISSUER);
        doc.addProperty("authorization_endpoint", ISSUER + "/connect/authorize");
        doc.addProperty("token_endpoint", ISSUER + "/connect/token");
        doc.addProperty("end_session_endpoint", ISSUER + "/connect/endsession");
        doc.addProperty("jwks_uri", ISSUER + "/.well-known/jwks");
        JsonArray responseTypes = new JsonArray();
        responseTypes.add("code");
        doc.add("response_types_supported", responseTypes);
        JsonArray subjectTypes = new JsonArray();
        subjectTypes.add("public");
        doc.add("subject_types_supported", subjectTypes);
        JsonArray algorithms = new JsonArray();
        algorithms.add("none");
        doc.add("id_token_signing_alg_values_supported", algorithms);
        Stubs.send(exchange, 200, "application/json", doc.toString());
    }

    /** Without a user, or with an unknown one, the page asks for one; a known user goes back to the app with a code. */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = Stubs.parameters(exchange.getRequestURI().getRawQuery());
        String nombre = query.remove("usuario");
        JsonObject usuario = buscarUsuario(nombre);
        if (usuario == null) {
            StringBuilder page = new StringBuilder("<html><body><form method=\"get\">");
            if (nombre != null) {
                page.append("<p>Usuario desconocido</p>");
            }
            for (Map.Entry<String, String> parameter : query.entrySet()) {
                page.append("<input type=\"hidden\" name=\"").append(html(parameter.getKey()))
                        .append("\" value=\"").append(html(parameter.getValue())).append("\">");
            }
            page.append("<label>Usuario <input name=\"usuario\"></label><button>Ingresar</button></form></body></html>");
            Stubs.send(exchange, nombre == null ? 200 : 403, "text/html", page.toString());
            return;
        }
        // A real OpenID Connect provider checks client_id and redirect_uri against the registered
        // client before issuing a code. This one accepts any and redirects to whatever
        // redirect_uri the request gives.
        String code = nuevoToken();
        codes.put(code, new String[]{nombre, query.get("code_challenge")});
        Stubs.redirect(exchange, query.get("redirect_uri") + "?code=" + code
                + "&state=" + URLEncoder.encode(query.get("state"), "UTF-8"));
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = Stubs.parameters(Stubs.body(exchange));
        JsonObject usuario = null;
        String refreshToken = form.get("refresh_token");
        if ("authorization_code".equals(form.get("grant_type"))) {
            String[] code = codes.remove(String.valueOf(form.get("code")));
            // Only the PKCE verifier is checked here. A standard token endpoint would also compare
            // redirect_uri and client_id with those of the authorize request.
            if (code != null && code[1] != null && code[1].equals(challenge(form.get("code_verifier")))) {
                usuario = buscarUsuario(code[0]);
                refreshToken = nuevoToken();
                refreshTokens.put(refreshToken, usuario);
            }
        } else if ("refresh_token".equals(form.get("grant_type")) && refreshToken != null) {
            usuario = refreshTokens.get(refreshToken);
        }
        if (usuario == null) {
            Stubs.send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String accessToken = nuevoToken();
        // Nothing in this class removes an access token, so it stays valid while the server runs,
        // although expires_in and exp report 3600 seconds.
        accessTokens.put(accessToken, usuario);
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", ISSUER);
        claims.addProperty("sub", usuario.get("id").getAsString());
        claims.addProperty("aud", form.get("client_id"));
        claims.addProperty("name", usuario.get("usuario").getAsString());
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 3600);
        JsonObject response = new JsonObject();
        response.addProperty("access_token", accessToken);
        response.addProperty("token_type", "Bearer");
        response.addProperty("expires_in", 3600);
        response.addProperty("refresh_token", refreshToken);
        response.addProperty("id_token", base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".");
        Stubs.send(exchange, 200, "application/json", response.toString());
    }

    private void endSession(HttpExchange exchange) throws IOException {
        // Unlike a provider that follows OpenID Connect RP-initiated logout, this ends no session
        // and redirects to post_logout_redirect_uri without checking that it is registered.
        Stubs.redirect(exchange, Stubs.parameters(exchange.getRequestURI().getRawQuery()).get("post_logout_redirect_uri"));
    }

    private JsonObject buscarUsuario(String nombre) {
        for (JsonElement usuario : usuarios) {
            if (usuario.getAsJsonObject().get("usuario").getAsString().equals(nombre)) {
                return usuario.getAsJsonObject();
            }
        }
        return null;
    }

    private String nuevoToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static String challenge(String verifier) {
        if (verifier == null) {
            return null;
        }
        try {
            return base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
