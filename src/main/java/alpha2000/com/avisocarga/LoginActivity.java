/*
 * Signs the user in through OpenID Connect with the AppAuth library, using the authorization-code
 * flow with PKCE. onStart loads the service configuration asynchronously; if AuthStateManager
 * already holds an authorized state, it goes straight to MainActivity. Otherwise the button starts
 * autorizarUsuario, which does nothing until that configuration has arrived. The browser result
 * returns to onActivityResult, where the code is exchanged for tokens, and each step is recorded in
 * AuthStateManager. Any failure brings the button back and shows a message.
 */
package alpha2000.com.avisocarga;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.CodeVerifierUtil;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public class LoginActivity extends AppCompatActivity {

    private AuthorizationService authService;
    private AuthStateManager authStateManager;

    private static final String TAG = "LoginActivity";

    private TextView label;
    private Button btnIniciarSesion;
    private ProgressBar progressBar;

    private AuthorizationServiceConfiguration authorizationServiceConfiguration;

    /**
     * Ties the browser result arriving in onActivityResult to the request made in
     * autorizarUsuario.
     */
    private static final int RC_AUTH = 99;

    /**
     * Builds the authorization request from the configuration stored by onStart's callback. A tap
     * before that load has finished does nothing.
     */
    private void autorizarUsuario(){
        if (authorizationServiceConfiguration == null)
            return;
        Uri redirectUri = Uri.parse("alpha2000.com.avisocarga://login");
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                authorizationServiceConfiguration,
                "appAvisoCarga",
                ResponseTypeValues.CODE,
                redirectUri);

        // A fresh PKCE code verifier is made for each attempt. It is saved in AuthStateManager as
        // well as set on the request.
        String codeVerifier = CodeVerifierUtil.generateRandomCodeVerifier();
        authStateManager.saveCodeVerifier(codeVerifier);
        authRequestBuilder.setCodeVerifier(codeVerifier);
        // offline_access asks the provider for a refresh token, so the session can outlast the
        // access token.
        authRequestBuilder.setScopes("openid",
                "profile",
                "offline_access",
                "apiDespachanteImportador",
                "apiAvisoCarga");

        Intent authIntent = authService.getAuthorizationRequestIntent(authRequestBuilder.build());
        startActivityForResult(authIntent, RC_AUTH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == RC_AUTH) {
            AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
            AuthorizationException ex = AuthorizationException.fromIntent(data);

            // The response and the exception are both read from the returned intent and handed to
            // the state manager before the branch, so a failed attempt is recorded as well.
            authStateManager.updateAfterAuthorization(resp, ex);

            // A non-null response means an authorization code arrived. The UI switches to the
            // progress bar while that code is exchanged at the token endpoint.
            if (resp != null) {
                this.label.setVisibility(View.GONE);
                this.btnIniciarSesion.setVisibility(View.GONE);
                this.progressBar.setVisibility(View.VISIBLE);
                final AppCompatActivity activity = this;
                authService.performTokenRequest(resp.createTokenExchangeRequest(), new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException ex) {
                        // The token result or error is stored first. Only when tokens came back
                        // does it move on to the main screen; otherwise the login button returns
                        // so the user can try again.
                        authStateManager.updateAfterTokenResponse(tokenResponse, ex);
                        if (tokenResponse != null) {
                            iniciarActividadPrincipal();
                        }else{
                            LoginActivity.this.label.setVisibility(View.VISIBLE);
                            LoginActivity.this.btnIniciarSesion.setVisibility(View.VISIBLE);
                            LoginActivity.this.progressBar.setVisibility(View.GONE);
                            Log.e(TAG, "Error al conseguir access token", ex);
                            MessageBox.ShowOK(activity, "Hubo un error al iniciar sesión. Intente nuevamente");
                        }
                    }
                });
            } else {
                Log.e(TAG, "Error al conseguir codigo de autorizacion", ex);
                MessageBox.ShowOK(this, "Hubo un error al iniciar sesión. Intente nuevamente");
            }
        }
        else {
            Log.wtf(TAG, "Request code desconocido");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        authService = new AuthorizationService(this);

        this.label = findViewById(R.id.lblAvisoCarga);
        this.progressBar = findViewById(R.id.progressBarLogin);
        this.btnIniciarSesion = findViewById(R.id.btnIniciarSesion);
        this.label.setVisibility(View.VISIBLE);
        this.btnIniciarSesion.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        this.btnIniciarSesion.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                autorizarUsuario();
            }
        });

        authStateManager = AuthStateManager.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The configuration arrives through a Guava ListenableFuture. With directExecutor, the
        // callback runs on whichever thread completes the future.
        ListenableFuture<AuthorizationServiceConfiguration> configLf = AuthServiceConfigurationManager.getAuthServiceConfiguration();
        final AppCompatActivity activity = this;
        Futures.addCallback(configLf, new FutureCallback<AuthorizationServiceConfiguration>() {
            @Override
            public void onSuccess(@NullableDecl AuthorizationServiceConfiguration result) {
                LoginActivity.this.authorizationServiceConfiguration = result;
                AuthState state = authStateManager.getCurrent();
                // A user whose stored state is already authorized skips the login screen entirely.
                if (state.isAuthorized()){
                    Log.i(TAG, "Usuario ya está autorizado");
                    iniciarActividadPrincipal();
                }
            }

            // No login is possible without a configuration, so the activity closes after the
            // message.
            @Override
            public void onFailure(Throwable t) {
                Log.wtf(TAG, "Error al conseguir configuracion de servicio oAuth", t);
                MessageBox.ShowOK(activity, "Hubo un error al iniciar la aplicación", new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Releases the AuthorizationService together with the activity.
        authService.dispose();
    }

    /**
     * finish removes the login screen, so pressing back in MainActivity does not return here.
     */
    private void iniciarActividadPrincipal(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }


}
