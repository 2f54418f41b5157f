/*
 * Wraps the app's authenticated HTTP calls. Each request first asks the stored AuthState for a
 * fresh access token. It then builds a URL under one of two base addresses and queues a Volley
 * request carrying that token as a Bearer header. It hands back a future that the response or
 * error listener completes later. The user's ID token payload is decoded into a claims map that
 * getSubject and the dispatcher lookup both read. Every request is tagged with the same Context,
 * so cancelPendingRequests drops them all at once.
 */
package alpha2000.com.avisocarga;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {
    private static final String URL_AVISO_CARGA = "https://oauth.servicio.example/avisoCarga";
    private static final String URL_CONTROL = "https://oauth.servicio.example/control";
    private static RequestManager instance;
    /**
     * Used both to reach the shared request queue and as the tag on every queued request;
     * cancelPendingRequests depends on it being this same object.
     */
    private Context ctx;
    private AuthStateManager authStateManager;
    private AuthorizationService authorizationService;
    /**
     * Decoded ID token payload as key to string value; stays null until a decode runs while the
     * state is authorized.
     */
    private Map<String, String> claims;

    /**
     * Checked by getDespachantesUsuario: a non-null map here is returned without any token work or
     * network call.
     */
    private Map<String, String> despachantes = null;

    /**
     * Claims are decoded eagerly only when the stored state is already authorized; otherwise
     * getSubject loads them on demand. A malformed ID token payload makes construction throw
     * IllegalStateException.
     */
    public RequestManager(@NonNull Context ctx, AuthorizationService authorizationService) {
        this.ctx = ctx;
        this.authorizationService = authorizationService;

        authStateManager = AuthStateManager.getInstance(ctx);
        if(getCurrentAuthState().isAuthorized()) {
            claims = getUserClaims();
        }
    }

    /**
     * Reads through to AuthStateManager each time, so callers see the latest stored state rather
     * than a copy taken at construction.
     */
    public AuthState getCurrentAuthState() {
        return authStateManager.getCurrent();
    }

    /**
     * Returns null when the state is not authorized; otherwise decodes the claims on first use and
     * returns the "sub" entry.
     */
    public String getSubject() {
        if(authStateManager.getCurrent().isAuthorized()) {
            if(claims == null) {
                claims = getUserClaims();
            }
            return claims.get("sub");
        }
        return null;
    }

    /**
     * For a token shaped "aaa.bbb.ccc", splitting on dots and taking index 1 picks "bbb", the
     * payload. That part is decoded as JSON, and each top-level key becomes a map entry read
     * through getString. Unparseable JSON is rethrown as an unchecked IllegalStateException.
     */
    private Map<String, String> getUserClaims() {
        try {
            // Separamos el token y decodificamos el id token
            String[] splittedToken = getCurrentAuthState().getIdToken().split("\\.");
            // URL_SAFE matches the '-' and '_' alphabet used by token segments in place of '+' and
            // '/'.
            byte[] decodedIdToken = Base64.decode(splittedToken[1], Base64.URL_SAFE);

            //  Cargamos el JSON y mapeamos las keys y values
            JSONObject json = new JSONObject(new String(decodedIdToken));
            Map<String, String> jsonMap = new HashMap<>();

            Iterator<String> iterator = json.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                jsonMap.put(key, json.getString(key));
            }
            return jsonMap;
        }
        catch (JSONException ex) {
            throw new IllegalStateException("Claims invalidas", ex);
        }
    }

    /**
     * Searches load notices for one dispatcher CUIT between two dates. Returns at once; the future
     * later holds the parsed list, or fails with the token refresh error or the Volley error.
     */
    public ListenableFuture<List<AvisoCarga>> getAvisosCarga(String cuitDespachante, Calendar fechaDesde, Calendar fechaHasta) {
        final SettableFuture<List<AvisoCarga>> future = SettableFuture.create();
        // AppAuth refreshes the access token first if needed, then runs execute; ex is set when
        // that refresh fails, and in that branch no request is built or sent.
        getCurrentAuthState().performActionWithFreshTokens(authorizationService,
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(@Nullable String accessToken,
                                        @Nullable String idToken,
                                        @Nullable AuthorizationException ex) {
                        if (ex != null) {
                            future.setException(ex);
                        }
                        else {
                            // Las fechas se envian con formato aaaa-MM-dd
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                            // Arma la URL
                            Uri uri = Uri.parse(URL_AVISO_CARGA)
                                    .buildUpon()
                                    .appendPath("api")
                                    .appendPath("AvisoCarga")
                                    .appendPath("Busqueda")
                                    .appendQueryParameter("CuitDespachante", cuitDespachante)
                                    .appendQueryParameter("Desde", dateFormat.format(fechaDesde.getTime()))
                                    .appendQueryParameter("Hasta", dateFormat.format(fechaHasta.getTime()))
                                    .build();

                            // GET with no body. The empty anonymous TypeToken subclass keeps the
                            // full List<AvisoCarga> type available at runtime, which erasure would
                            // otherwise hide from the parser.
                            ParsedJsonRequest<List<AvisoCarga>> request = new ParsedJsonRequest<List<AvisoCarga>>(
                                    Request.Method.GET,
                                    uri.toString(),
                                    null,
                                    // Esta sintaxis raruna es feita
                                    new TypeToken<List<AvisoCarga>>(){},
                                    new Response.Listener<List<AvisoCarga>>() {
                                        @Override
                                        public void onResponse(List<AvisoCarga> response) {
                                            future.set(response);
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            future.setException(error);
                                        }
                                    }) {
                                // Uses the access token handed to this execute call, so the header
                                // carries the token that was fresh when the request was built.
                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    Map<String, String> headers = new HashMap<>();
                                    headers.put("Authorization", "Bearer " + accessToken);
                                    return headers;
                                }
                            };

                            // Tagea el request para poder cancelarlo
                            request.setTag(ctx);
                            // The queue runs the request asynchronously; the future is completed
                            // only from the two listeners above.
                            RequestQueueSingleton.getInstance(ctx).addToRequestQueue(request);
                        }
                    };
                });
        // Returned before the request finishes; callers wait on the future or attach callbacks to
        // it.
        return future;
    }

    /**
     * Fetches one load notice by dispatch number through api/AvisoCarga with a NroDespacho query
     * parameter. It follows the same token, header, tag and future flow as getAvisosCarga, but the
     * response is parsed as a single AvisoCarga.
     */
    public ListenableFuture<AvisoCarga> getAvisoCargaEnviado(String nroDespacho) {
        final SettableFuture<AvisoCarga> future = SettableFuture.create();
        getCurrentAuthState().performActionWithFreshTokens(authorizationService,
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(@Nullable String accessToken,
                                        @Nullable String idToken,
                                        @Nullable AuthorizationException ex) {
                        if (ex != null) {
                            future.setException(ex);
                        } else {
                            // Arma la URL
                            Uri uri = Uri.parse(URL_AVISO_CARGA)
                                    .buildUpon()
                                    .appendPath("api")
                                    .appendPath("AvisoCarga")
                                    .appendQueryParameter("NroDespacho", nroDespacho)
                                    .build();

                            Request<AvisoCarga> request = new ParsedJsonRequest<AvisoCarga>(
                                    Request.Method.GET,
                                    uri.toString(),
                                    null,
                                    // Esta sintaxis raruna es feita
                                    new TypeToken<AvisoCarga>() {
                                    },
                                    new Response.Listener<AvisoCarga>() {
                                        @Override
                                        public void onResponse(AvisoCarga response) {
                                            future.set(response);
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            future.setException(error);
                                        }
                                    }) {
                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    Map<String, String> headers = new HashMap<>();
                                    headers.put("Authorization", "Bearer " + accessToken);
                                    return headers;
                                }
                            };

                            // Tagea el request para poder cancelarlo
                            request.setTag(ctx);
                            RequestQueueSingleton.getInstance(ctx).addToRequestQueue(request);
                        }
                    }
                });
            return future;
    }

    /**
     * Posts the notice as JSON to api/AvisoCarga. The signature returns a raw future; on success
     * it holds the response body text, otherwise the token or Volley error.
     */
    public ListenableFuture sendAvisoCarga(AvisoCarga avisoCarga) {
        final SettableFuture<String> future = SettableFuture.create();
        getCurrentAuthState().performActionWithFreshTokens(authorizationService,
                new AuthState.AuthStateAction() {
            @Override
            public void execute(@Nullable String accessToken,
                                @Nullable String idToken,
                                @Nullable AuthorizationException ex) {
                if (ex != null) {
                    future.setException(ex);
                }
                else {
                    Gson gson = new Gson();
                    // Serialized once, before the request object exists, so getBody only has to
                    // turn this fixed string into bytes.
                    final String requestBody = gson.toJson(avisoCarga, AvisoCarga.class);

                    // Arma la URL
                    Uri uri = Uri.parse(URL_AVISO_CARGA)
                            .buildUpon()
                            .appendPath("api")
                            .appendPath("AvisoCarga")
                            .build();

                    StringRequest request = new StringRequest(
                            Request.Method.POST,
                            uri.toString(),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    future.set(response);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    future.setException(error);
                                }
                            }) {
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            try {
                                return requestBody.getBytes("utf-8");
                            } catch (UnsupportedEncodingException uee) {
                                future.setException(uee);
                                return null;
                            }
                        }
                        @Override
                        public String getBodyContentType() {
                            return "application/json; charset=utf-8";
                        }
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Authorization", "Bearer " + accessToken);
                            return headers;
                        }
                    };

                    // Tagea el request para poder cancelarlo
                    request.setTag(ctx);
                    RequestQueueSingleton.getInstance(ctx).addToRequestQueue(request);
                }
            }
        });
        return future;
    }

    /**
     * Looks up the dispatchers linked to the current user and completes with a map from CUIT to
     * name, sent as a POST to the control service.
     */
    public ListenableFuture<Map<String, String>> getDespachantesUsuario() {
        final SettableFuture<Map<String, String>> future = SettableFuture.create();
        if(despachantes == null) {
            // Logs only whether each token is present, never its value.
            Log.i("RequestManager", "Refresh token: " + (getCurrentAuthState().getRefreshToken() != null ? "presente" : "ausente"));
            Log.i("RequestManager", "Access token: " + (getCurrentAuthState().getAccessToken() != null ? "presente" : "ausente"));
            getCurrentAuthState().performActionWithFreshTokens(authorizationService,
                    new AuthState.AuthStateAction() {
                        @Override
                        public void execute(@Nullable String accessToken,
                                            @Nullable String idToken,
                                            @Nullable AuthorizationException ex) {
                            if (ex != null) {
                                future.setException(ex);
                            }
                            else {
                                // Arma la URL
                                Uri uri = Uri.parse(URL_CONTROL)
                                        .buildUpon()
                                        .appendPath("api")
                                        .appendPath("DespachanteImportador")
                                        .appendPath("BuscarPorUsuario")
                                        .build();

                                // Arma el request body
                                JSONObject jsonRequest = new JSONObject();
                                try {
                                    // The user id is the "sub" claim parsed as an int; a null
                                    // claims map or a non-numeric sub lands in the catch and fails
                                    // the future.
                                    jsonRequest.put("IdUsuario", Integer.parseInt(claims.get("sub")));
                                }
                                catch (Exception exception) {
                                    future.setException(exception);
                                }

                                // JsonObjectRequest sends jsonRequest as the POST body and parses
                                // the reply as a JSONObject.
                                Request<JSONObject> request = new JsonObjectRequest(
                                        Request.Method.POST,
                                        uri.toString(),
                                        jsonRequest,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    // Expects a despachantes array of objects with cuit
                                                    // and nombre. An empty array gives an empty map, and
                                                    // a repeated cuit keeps the last name: entries x/A
                                                    // then x/B give {x=B}. A missing key fails the
                                                    // future with JSONException.
                                                    JSONArray jsonArray = response.getJSONArray("despachantes");
                                                    Map<String, String> despachantes = new HashMap<>();

                                                    for(int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject despachante = jsonArray.getJSONObject(i);
                                                        despachantes.put(despachante.getString("cuit"),
                                                                despachante.getString("nombre"));
                                                    }

                                                    future.set(despachantes);
                                                } catch (JSONException e) {
                                                    future.setException(e);
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                future.setException(error);
                                            }
                                        }) {
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        Map<String, String> headers = new HashMap<>();
                                        headers.put("Authorization", "Bearer " + accessToken);
                                        return headers;
                                    }
                                };

                                // Tagea el request para poder cancelarlo
                                request.setTag(ctx);
                                // A 5000 ms initial timeout with up to 5 retries allows up to six
                                // attempts before the error listener runs; the default backoff
                                // multiplier sets how the timeout grows between attempts.
                                request.setRetryPolicy(
                                        new DefaultRetryPolicy(
                                                5000,
                                                5,
                                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                RequestQueueSingleton.getInstance(ctx).addToRequestQueue(request);
                            }
                        }
                    });
        }
        else {
            // Completes synchronously, so callers see an already-done future.
            future.set(despachantes);
        }
        return future;
    }

    /**
     * Cancels every queued or running request tagged with ctx, which covers all requests this
     * class builds. Volley delivers cancelled requests to neither listener, so their futures stay
     * pending.
     */
    public void cancelPendingRequests() {
        RequestQueueSingleton.getInstance(ctx).getRequestQueue().cancelAll(ctx);
    }

}
