/*
 * Tests the logout flow. The menu logout clears the despachantes and opens LogoutActivity, which
 * sends the browser to the provider's end-session page with the id token and the app's redirect.
 * The provider's redirect returns through LogoutRedirectActivity to a second LogoutActivity, which
 * opens login and clears the authorization. Further cases cover coming back from the browser
 * without the redirect, an unexpected redirect, no session at all, and no connection; in each of
 * these the stored session is kept whenever one existed.
 */
package alpha2000.com.avisocarga;

import android.app.Activity;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CerrarSesionTest {
    /**
     * The redirect is compared as a whole string, which is why "?otra" appended to it is treated
     * as a different one.
     */
    private static final String REDIRECT = "alpha2000.com.avisocarga://logout";

    @Before
    public void setUp() throws Exception {
        Host.nuevoProceso();
    }

    /**
     * Reads the process-wide state, which AuthStateManager also keeps in preferences across a new
     * process.
     */
    private static boolean autorizado() {
        return AuthStateManager.getInstance(RuntimeEnvironment.getApplication()).getCurrent().isAuthorized();
    }

    @Test
    public void cierraLaSesionEnElProveedorYVuelveAlLogin() throws Exception {
        MainActivity main = Host.iniciarSesion("mlopez");
        String idToken = AuthStateManager.getInstance(main).getCurrent().getIdToken();
        shadowOf(main).clickMenuItem(R.id.btnLogout);
        assertNull(AppSingleton.getInstance().getDespachantes());

        LogoutActivity logout = Host.siguiente(main, LogoutActivity.class);
        Uri pagina = shadowOf(logout).peekNextStartedActivity().getData();
        assertEquals(idToken, pagina.getQueryParameter("id_token_hint"));
        assertEquals(REDIRECT, pagina.getQueryParameter("post_logout_redirect_uri"));
        // No form fields are sent; the provider answers 302 to the redirect, and the manifest
        // resolves that to LogoutRedirectActivity.
        Activity redirect = Host.navegar(logout, "");
        assertTrue(redirect instanceof LogoutRedirectActivity);
        LogoutActivity segundaPasada = Host.siguiente(redirect, LogoutActivity.class);

        Host.siguiente(segundaPasada, LoginActivity.class);
        assertTrue(segundaPasada.isFinishing());
        assertFalse(autorizado());
    }

    @Test
    public void volverDelNavegadorSinCerrarLaSesionNoLaVuelveAAbrir() throws Exception {
        MainActivity main = Host.iniciarSesion("mlopez");
        shadowOf(main).clickMenuItem(R.id.btnLogout);
        LogoutActivity logout = Host.siguiente(main, LogoutActivity.class);
        assertEquals(Host.BROWSER, shadowOf(logout).getNextStartedActivity().getPackage());
        // Empties the queue so the null check below sees only what the activity starts on resume.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // Leaving and coming back without any redirect, as when the user returns from the browser
        // with back.
        Host.controlador(logout).pause().stop().restart().start().resume();
        assertNull(shadowOf(logout).getNextStartedActivity());
        assertTrue(logout.isFinishing());
        assertTrue(autorizado());
    }

    @Test
    public void unaRedireccionQueNoEsLaEsperadaNoBorraLaSesion() throws Exception {
        MainActivity main = Host.iniciarSesion("mlopez");
        LogoutActivity logout = Host.<LogoutActivity>lanzar(LogoutActivity.createStartLogoutIntent(main, "https://oauth.auth-server.example/connect/endsession", REDIRECT)).get();
        assertEquals(Host.BROWSER, shadowOf(logout).getNextStartedActivity().getPackage());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The same redirect with an extra query part must end the activity without touching the
        // session.
        LogoutActivity ajena = Host.<LogoutActivity>lanzar(LogoutActivity.createLogoutRedirectedIntent(logout, REDIRECT + "?otra")).get();

        assertTrue(ajena.isFinishing());
        assertNull(shadowOf(ajena).getNextStartedActivity());
        assertTrue(autorizado());
    }

    @Test
    public void sinSesionCierraLocalmenteEnseguida() throws Exception {
        // With no signed-in user, logout skips the browser and goes straight to login.
        LogoutActivity logout = Host.<LogoutActivity>lanzar(LogoutActivity.createStartLogoutIntent(RuntimeEnvironment.getApplication(),
                "https://oauth.auth-server.example/connect/endsession", REDIRECT)).get();

        assertEquals(LoginActivity.class.getName(), shadowOf(logout).getNextStartedActivity().getComponent().getClassName());
        assertTrue(logout.isFinishing());
    }

    @Test
    public void sinConexionLaSesionExpiraYNoSePuedeCerrar() throws Exception {
        Host.iniciarSesion("mlopez");
        // The state is read back from preferences in the new process, so the user is still
        // authorized, but no server can be reached.
        Host.nuevoProceso();
        Host.sinConexion();
        MainActivity main = Host.lanzar(MainActivity.class);

        assertEquals("La sesión ha expirado", Host.mensaje());
        Host.aceptar();
        assertEquals("Hubo un error al cerrar sesión", Host.mensaje());
        Host.aceptar();
        assertTrue(main.isFinishing());
        assertTrue(autorizado());
    }
}
