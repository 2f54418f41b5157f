/*
 * Receives the browser's post-logout redirect and passes its URL to LogoutActivity, which checks
 * it against the saved redirect URL; then it closes itself.
 */
package alpha2000.com.avisocarga;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class LogoutRedirectActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDataString returns the full URL the provider redirected to.
        Intent logoutIntent = LogoutActivity.createLogoutRedirectedIntent(this, getIntent().getDataString());
        startActivity(logoutIntent);
        finish();
    }
}
