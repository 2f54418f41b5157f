/*
 * Keeps the user's AppAuth AuthState for the whole process, and as JSON in a private
 * SharedPreferences file, so a signed-in user is still signed in after a restart. Every update is
 * written at once. deleteAuthState leaves a new, unauthorized state for every screen.
 */
package alpha2000.com.avisocarga;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

public class AuthStateManager {

    private static AuthStateManager instance;

    private static final String TAG = "AuthStateManager";

    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "State";
    private static final String KEY_CODE_VERIFIER = "CodeVerifier";

    private final SharedPreferences sharedPreferences;
    private AuthState current;

    private AuthStateManager(Context context) {
        sharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        current = leerEstado();
    }

    /**
     * The application context is kept, so the singleton holds no activity.
     */
    public static synchronized AuthStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthStateManager(context.getApplicationContext());
        }

        return instance;
    }

    public synchronized AuthState getCurrent() {
        return current;
    }

    public synchronized void saveCodeVerifier(String codeVerifier) {
        sharedPreferences.edit().putString(KEY_CODE_VERIFIER, codeVerifier).commit();
    }

    public synchronized void updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
        current.update(response, ex);
        guardarEstado();
    }

    public synchronized void updateAfterTokenResponse(TokenResponse response, AuthorizationException ex) {
        current.update(response, ex);
        guardarEstado();
    }

    public synchronized void deleteAuthState() {
        current = new AuthState();
        sharedPreferences.edit().clear().commit();
    }

    private AuthState leerEstado() {
        String json = sharedPreferences.getString(KEY_STATE, null);
        if (json != null) {
            try {
                return AuthState.jsonDeserialize(json);
            } catch (JSONException ex) {
                Log.w(TAG, "Estado de autorizacion guardado invalido", ex);
            }
        }

        return new AuthState();
    }

    private void guardarEstado() {
        sharedPreferences.edit().putString(KEY_STATE, current.jsonSerializeString()).commit();
    }
}
