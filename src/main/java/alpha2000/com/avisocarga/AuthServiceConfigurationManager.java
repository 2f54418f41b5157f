/*
 * Provides the OpenID provider configuration as a future, fetching the discovery document from the
 * provider's well-known path once and then serving the cached copy. A failed fetch leaves the
 * cache empty, so the next call tries again; calls made while a fetch is still pending each start
 * their own fetch.
 */
package alpha2000.com.avisocarga;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

public class AuthServiceConfigurationManager {
    private static final String URL_AUTHORITY = "https://oauth.auth-server.example";
    private static final ConnectionBuilder CONNECTION_BUILDER = DefaultConnectionBuilder.INSTANCE;
    /**
     * Static, so one successful fetch serves every later caller in the process.
     */
    private static AuthorizationServiceConfiguration authorizationServiceConfiguration = null;

    public static ListenableFuture<AuthorizationServiceConfiguration> getAuthServiceConfiguration() {
        // A new future per call; on a cache hit it is already complete when returned.
        final SettableFuture<AuthorizationServiceConfiguration> future = SettableFuture.create();

        if(authorizationServiceConfiguration == null) {
            Uri discoveryEndpoint = Uri.parse(URL_AUTHORITY).buildUpon()
                    .appendPath(".well-known")
                    .appendPath("openid-configuration")
                    .build();
            AuthorizationServiceConfiguration.fetchFromUrl(discoveryEndpoint, new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                @Override
                public void onFetchConfigurationCompleted(@Nullable AuthorizationServiceConfiguration serviceConfiguration, @Nullable AuthorizationException ex) {
                    // The error reaches only this caller's future; nothing is cached.
                    if (ex != null) {
                        future.setException(ex);
                        return;
                    }

                    authorizationServiceConfiguration = serviceConfiguration;
                    future.set(authorizationServiceConfiguration);
                }
            }, CONNECTION_BUILDER);
        } else {
            future.set(authorizationServiceConfiguration);
        }

        return future;
    }
}
