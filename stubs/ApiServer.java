/*
 * A small working replacement for the app's web API at https://oauth.servicio.example: the
 * despachantes of a user (/control) and the cargo notices (/avisoCarga). The caller is the user of
 * the access token that comes as "Authorization: Bearer"; without a valid one the answer is 401. A
 * notice sent is kept as Pendiente, created now, in place of one with the same nroDespacho; only
 * notices of the caller's despachantes are sent, shown or searched.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

class ApiServer {
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private final AuthServer authServer;
    private final JsonArray avisos;

    ApiServer(AuthServer authServer, JsonArray avisos) {
        this.authServer = authServer;
        this.avisos = avisos;
    }

    void register(HttpServer server) {
        server.createContext("/control/api/DespachanteImportador/BuscarPorUsuario", this::buscarPorUsuario);
        server.createContext("/avisoCarga/api/AvisoCarga", this::avisoCarga);
        server.createContext("/avisoCarga/api/AvisoCarga/Busqueda", this::busqueda);
    }

    private JsonObject usuario(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject usuario = authorization != null && authorization.startsWith("Bearer ")
                ? authServer.usuarioDelToken(authorization.substring("Bearer ".length())) : null;
        if (usuario == null) {
            Stubs.send(exchange, 401, "text/plain", "");
        }
        return usuario;
    }

    private static boolean esDespachanteDe(JsonObject usuario, String cuit) {
        for (JsonElement despachante : usuario.getAsJsonArray("despachantes")) {
            if (despachante.getAsJsonObject().get("cuit").getAsString().equals(cuit)) {
                return true;
            }
        }
        return false;
    }

    private void buscarPorUsuario(HttpExchange exchange) throws IOException {
        if (usuario(exchange) == null) {
            return;
        }
        int idUsuario = new JsonParser().parse(Stubs.body(exchange)).getAsJsonObject().get("IdUsuario").getAsInt();
        JsonArray despachantes = new JsonArray();
        for (JsonElement usuario : authServer.usuarios()) {
            if (usuario.getAsJsonObject().get("id").getAsInt() == idUsuario) {
                despachantes = usuario.getAsJsonObject().getAsJsonArray("despachantes");
            }
        }
        JsonObject response = new JsonObject();
        response.add("despachantes", despachantes);
        Stubs.send(exchange, 200, "application/json", response.toString());
    }

    private void avisoCarga(HttpExchange exchange) throws IOException {
        JsonObject usuario = usuario(exchange);
        if (usuario == null) {
            return;
        }
        synchronized (avisos) {
            if ("POST".equals(exchange.getRequestMethod())) {
                JsonObject aviso = new JsonParser().parse(Stubs.body(exchange)).getAsJsonObject();
                String cuit = aviso.has("cuitDespachante") ? aviso.get("cuitDespachante").getAsString() : "";
                if (!esDespachanteDe(usuario, cuit)) {
                    Stubs.send(exchange, 400, "text/plain", "El despachante " + cuit + " no está asociado al usuario");
                    return;
                }
                aviso.addProperty("estado", "0");
                aviso.addProperty("fechaCreacion", OffsetDateTime.now().format(FECHA));
                aviso.remove("error");
                aviso.remove("idAviso");
                aviso.remove("fechaAvisoOtorgado");
                JsonObject anterior = buscar(aviso.get("nroDespacho").getAsString());
                avisos.remove(anterior);
                avisos.add(aviso);
                Stubs.send(exchange, 200, "text/plain", "");
                return;
            }
            JsonObject aviso = buscar(Stubs.parameters(exchange.getRequestURI().getRawQuery()).get("NroDespacho"));
            if (aviso == null || !esDespachanteDe(usuario, aviso.get("cuitDespachante").getAsString())) {
                Stubs.send(exchange, 404, "text/plain", "");
            } else {
                Stubs.send(exchange, 200, "application/json", aviso.toString());
            }
        }
    }

    /** The caller's notices for one CUIT (all the caller's when it is empty) created from Desde to Hasta, both days included. */
    private void busqueda(HttpExchange exchange) throws IOException {
        JsonObject usuario = usuario(exchange);
        if (usuario == null) {
            return;
        }
        Map<String, String> query = Stubs.parameters(exchange.getRequestURI().getRawQuery());
        String cuit = query.getOrDefault("CuitDespachante", "");
        LocalDate desde = LocalDate.parse(query.get("Desde"));
        LocalDate hasta = LocalDate.parse(query.get("Hasta"));
        JsonArray encontrados = new JsonArray();
        synchronized (avisos) {
            for (JsonElement elemento : avisos) {
                JsonObject aviso = elemento.getAsJsonObject();
                String cuitAviso = aviso.get("cuitDespachante").getAsString();
                LocalDate creado = OffsetDateTime.parse(aviso.get("fechaCreacion").getAsString(), FECHA)
                        .atZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
                if (esDespachanteDe(usuario, cuitAviso) && (cuit.isEmpty() || cuit.equals(cuitAviso))
                        && !creado.isBefore(desde) && !creado.isAfter(hasta)) {
                    encontrados.add(aviso);
                }
            }
        }
        Stubs.send(exchange, 200, "application/json", encontrados.toString());
    }

    private JsonObject buscar(String nroDespacho) {
        for (JsonElement aviso : avisos) {
            if (aviso.getAsJsonObject().get("nroDespacho").getAsString().equals(nroDespacho)) {
                return aviso.getAsJsonObject();
            }
        }
        return null;
    }
}
