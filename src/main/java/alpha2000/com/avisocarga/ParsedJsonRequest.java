package alpha2000.com.avisocarga;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

/**
 * Esta clase es una mezcla entre JsonObjectRequest y GsonRequest
 * Requiere TypeTokens para saber como hacer el parse de ida y vuelta del JSON
 * @param <T> El objeto que se espera como respuesta del servidor
 */
public class ParsedJsonRequest<T> extends JsonRequest<T> {

    private Type type;

    public ParsedJsonRequest(int method,
                             String url,
                             String requestBody,
                             TypeToken<T> responseTypeToken,
                             Response.Listener<T> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        type = responseTypeToken.getType();
    }

    /**
     * Crea una nueva instancia de ParsedJsonRequest con un objeto del tipo definido
     * por requestTypeToken en su interior
     * @param method El metodo utilizado para enviar el requerimiento al servidor
     * @param url La URL donde se encuentra el servidor
     * @param requestTypeToken El TypeToken requerido para serializar el requerimiento al JSON
     * @param request Un objeto del tipo definido por requestTypeToken
     * @param responseTypeToken El TypeToken requerido para deserializar la respuesta desde el JSON
     * @param listener El callback que se ejecuta cuando el servidor responde al requerimiento
     * @param errorListener El callback que se ejecuta cuando ocurre un error al realizar el requerimiento
     * @param <T> El tipo de objeto que el servidor responde al requerimiento
     * @param <V> El tipo del objeto que es incluido como requerimiento
     * @return Un nuevo objeto del tipo ParsedJsonRequest, listo para ser ejecutado por Volley
     */
    public static <T, V> ParsedJsonRequest<T> fromObject(
            int method,
            String url,
            TypeToken<V> requestTypeToken,
            V request,
            TypeToken<T> responseTypeToken,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        Gson gson = new Gson();
        String jsonRequestBody = gson.toJson(request, requestTypeToken.getType());
        return new ParsedJsonRequest<>(method, url, jsonRequestBody, responseTypeToken, listener, errorListener);
    }

    @Override
    final protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

            Gson gson = new Gson();
            T t = gson.fromJson(jsonString, type);

            return Response.success(t, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new VolleyError(e));
        }
    }
}
