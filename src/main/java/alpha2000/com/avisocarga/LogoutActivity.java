/*
 * Runs the OpenID Connect logout in two passes through this same activity. The first start carries
 * the end-session endpoint and a redirect URL. It saves the redirect URL in a private
 * SharedPreferences file and opens the end-session page in the browser. When the provider
 * redirects back, LogoutRedirectActivity restarts this activity with the received URL. If that URL
 * matches the saved one, the local auth state is deleted and the app returns to LoginActivity with
 * the whole task cleared.
 */
package alpha2000.com.avisocarga;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.CustomTabManager;

public class LogoutActivity extends AppCompatActivity {

    private AuthorizationService authorizationService;
    private AuthStateManager authStateManager;

    private static final String END_SESSION_ENDPOINT_KEY = "end_session_endpoint";
    private static final String REDIRECT_URL_STRING_KEY = "redirect_url";
    private static final String RESPONSE_URL_STRING_KEY = "response_url";

    /**
     * Intent for the first pass, which starts the logout in the browser.
     */
    public static Intent createStartLogoutIntent(Context context,
                                              String endSessionEndpointUrl,
                                              String redirectUrlString)
    {
        Intent intent = new Intent(context, LogoutActivity.class);
        intent.putExtra(END_SESSION_ENDPOINT_KEY, endSessionEndpointUrl);
        intent.putExtra(REDIRECT_URL_STRING_KEY, redirectUrlString);
        return intent;
    }

    /**
     * Intent for the second pass, carrying the URL the browser was redirected to.
     */
    public static Intent createLogoutRedirectedIntent(
            Context context,
            String urlString)
    {
        Intent intent = new Intent(context, LogoutActivity.class);
        intent.putExtra(RESPONSE_URL_STRING_KEY, urlString);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authorizationService = new AuthorizationService(this);
        authStateManager = AuthStateManager.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        String logoutRedirectUrlStringReceived = getIntent().getStringExtra(RESPONSE_URL_STRING_KEY);
        SharedPreferences sharedPreferences = getSharedPreferences("LogoutActivity", MODE_PRIVATE);
        String logoutRedirectUrlStringExpected = sharedPreferences.getString(REDIRECT_URL_STRING_KEY, null);

        // Only an exact match with the URL saved on the first pass counts as a finished logout, so
        // the stored state is never deleted on an unrelated start.
        if (logoutRedirectUrlStringReceived != null
                && logoutRedirectUrlStringExpected != null
                && logoutRedirectUrlStringReceived.equals(logoutRedirectUrlStringExpected)
        ){
            authStateManager.deleteAuthState();
            goToLogin();
        }else {
            String endSessionEndpoint = getIntent().getStringExtra(END_SESSION_ENDPOINT_KEY);
            String logoutRedirectUrlString = getIntent().getStringExtra(REDIRECT_URL_STRING_KEY);

            // Without both extras there is nothing to start, and the activity simply closes.
            if (endSessionEndpoint != null && logoutRedirectUrlString != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(REDIRECT_URL_STRING_KEY, logoutRedirectUrlString);
                if (!editor.commit()){
                    Log.wtf("LogoutActivity", "Error al guardar redirect url en shared preferences");
                    finish();
                    return;
                }

                AuthState authState = authStateManager.getCurrent();

                initiateLogout(endSessionEndpoint, logoutRedirectUrlString, authState);
                // The first pass runs once: back from the browser without the redirect, the next
                // onStart finds no endpoint and closes this screen.
                getIntent().removeExtra(END_SESSION_ENDPOINT_KEY);
            } else {
                finish();
            }
        }
    }

    private void initiateLogout(String endSessionEndpoint, String postLogoutRedirectUri, AuthState authState){
        // For an authorized user, the ID token is sent as id_token_hint so the provider can
        // identify the session to end. Otherwise the local state is cleared at once, without
        // opening the browser.
        if (authState.isAuthorized()){
            Uri.Builder builder = Uri.parse(endSessionEndpoint).buildUpon();
            builder.appendQueryParameter("id_token_hint", authState.getIdToken());
            builder.appendQueryParameter("post_logout_redirect_uri", postLogoutRedirectUri);
            Uri requestUri = builder.build();

            BrowserDescriptor browserDescriptor = authorizationService.getBrowserDescriptor();
            Intent launchBrowser;
            // Uses a Custom Tab when the browser AppAuth selected supports one, and a plain VIEW
            // intent otherwise. Either way, the intent is pinned to that browser's package.
            if (browserDescriptor.useCustomTab){
                CustomTabManager customTabManager = authorizationService.getCustomTabManager();
                launchBrowser = customTabManager.createTabBuilder(requestUri).build().intent;
            } else {
                launchBrowser = new Intent(Intent.ACTION_VIEW);
            }
            launchBrowser.setPackage(browserDescriptor.packageName);
            launchBrowser.setData(requestUri);
            startActivity(launchBrowser);
        } else {
            authStateManager.deleteAuthState();
            goToLogin();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        authorizationService.dispose();
    }

    private void goToLogin(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // finishAffinity closes every activity in the task, so back cannot return to screens from
        // the signed-out session.
        finishAffinity();
    }
}
