/*
 * Base activity for screens that need a signed-in user. onCreate builds the AppAuth service and a
 * RequestManager, which hold the auth state and run server requests. onStart sends unauthorized
 * users to login; otherwise it fills a per-activity future with the user's despachantes, either from
 * the AppSingleton cache or from the server, so subclasses can wait on getFutureDespachantes. The
 * shared menu's logout item clears the cache, looks up the provider's end-session endpoint and
 * hands off to LogoutActivity. onStop cancels pending requests and onDestroy disposes the
 * authorization service.
 */
package alpha2000.com.avisocarga;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;
import org.json.JSONException;

public abstract class AuthActivity extends AppCompatActivity {
    private final static String TAG = "AuthActivity";

    /**
     * Created in onCreate and disposed in onDestroy, so it lives exactly as long as the activity.
     */
    private AuthorizationService authorizationService;
    private RequestManager requestManager;

    //futures para que otros actividades obtengan los despachantes
    private SettableFuture<Map<String, String>> futureDespachantes = SettableFuture.create();

    protected AuthActivity() {

    }

    protected final AuthState getCurrentAuthState() {
        return requestManager.getCurrentAuthState();
    }

    protected final RequestManager getRequestManager() {
        return requestManager;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.authorizationService = new AuthorizationService(this);
        this.requestManager = new RequestManager(this, authorizationService);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AuthState currentAuthState = getCurrentAuthState();
        // Without a session there are no despachantes to look up.
        if(!currentAuthState.isAuthorized()) {
            goToLogin();
            return;
        }

        //ver si ya tenemos los despachantes obtenidos
        Map<String,String> despachantesCacheados = AppSingleton.getInstance().getDespachantes();
        // Null means no successful fetch since start or since logOut cleared the singleton, so
        // only then is the server asked.
        if(despachantesCacheados == null ) {
            AuthActivity activity = this;
            ListenableFuture<Map<String,String>> futureDespachantesObtenidos = requestManager.getDespachantesUsuario();
            Futures.addCallback(futureDespachantesObtenidos, new FutureCallback<Map<String,String>>() {
                                    @Override
                                    public void onSuccess(@NullableDecl Map<String, String> result) {
                                        // An empty map is still cached and delivered; it only
                                        // produces a warning naming the user's subject.
                                        if(result.size() == 0) {
                                            Log.w(TAG, "No hay despachantes asociados al usuario " + requestManager.getSubject());
                                        }

                                        AppSingleton.getInstance().setDespachantes(result);
                                        futureDespachantes.set(result);
                                    }

                                    @Override
                                    public void onFailure(Throwable t) {
                                        Log.wtf(TAG, "Error al obtener despachantes de usuario",t);
                                        // Any fetch failure is shown as an expired session and,
                                        // once the user taps OK, leads to a full logout.
                                        MessageBox.ShowOK(activity, "La sesión ha expirado", new Runnable() {
                                            @Override
                                            public void run() {
                                                logOut();
                                            }
                                        });
                                    }
                                },MoreExecutors.directExecutor()
            );
        } else {
            futureDespachantes.set(despachantesCacheados);
        }
    }

    protected ListenableFuture<Map<String,String>> getFutureDespachantes() {
        return futureDespachantes;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Requests still running when the screen leaves the foreground are dropped, so their
        // callbacks may never fire.
        requestManager.cancelPendingRequests();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.logout, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Final so subclasses cannot bypass the logout item; other items go to the default handling.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.btnLogout) {
            logOut();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The cache is cleared before the server call, so even a failed logout leaves no cached
     * despachantes.
     */
    protected final void logOut() {
        AppSingleton.clear();
        ListenableFuture<AuthorizationServiceConfiguration> future = AuthServiceConfigurationManager.getAuthServiceConfiguration();
        AuthActivity activity = this;
        Futures.addCallback(future, new FutureCallback<AuthorizationServiceConfiguration>() {
            @Override
            public void onSuccess(@NullableDecl AuthorizationServiceConfiguration result) {
                try {
                    // The endpoint is read straight from the discovery JSON; if the key is absent,
                    // getString throws and the error dialog is shown.
                    String endSessionEndpoint = result.discoveryDoc.docJson.getString("end_session_endpoint");
                    Intent logoutIntent = LogoutActivity.createStartLogoutIntent(activity, endSessionEndpoint, "alpha2000.com.avisocarga://logout");
                    startActivity(logoutIntent);
                } catch (JSONException e) {
                    onAuthServiceConfigurationRequestError(e);
                }

            }
            @Override
            public void onFailure(Throwable t) {
                onAuthServiceConfigurationRequestError(t);
            }
        },MoreExecutors.directExecutor()
        );
    }

    /**
     * After the user dismisses the dialog only this activity finishes; the auth state is not
     * touched here.
     */
    private final void onAuthServiceConfigurationRequestError(Throwable t) {
        Log.wtf(TAG, "Error al conseguir configuracion de servicio oAuth",t);
        AuthActivity activity = this;
        MessageBox.ShowOK(this, "Hubo un error al cerrar sesión", new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }



    private final void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // finishAffinity closes every activity in this task, so Back cannot return to a screen
        // that needs a session.
        finishAffinity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        authorizationService.dispose();
    }

}
