/*
 * Robolectric tests of the sign-in screen: a sign-in that a later launch of LoginActivity skips, a
 * code that is not redeemed, a provider configuration that never loads, and a tap made before the
 * configuration arrives. Each test starts from Host.nuevoProceso() and drives the activities
 * through Host's helpers. The outcome is read from the shadow activity's started intents, its
 * finishing flag and the text Host.mensaje() reports.
 */
package alpha2000.com.avisocarga;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IniciarSesionTest {

    @Before
    public void setUp() throws Exception {
        // Called before each test, and again in the middle of the first test, so each scenario
        // begins from what nuevoProceso sets up.
        Host.nuevoProceso();
    }

    @Test
    public void iniciaSesionYLaSesionSobreviveAlReinicio() throws Exception {
        MainActivity main = Host.iniciarSesion("mlopez");
        // "7" is the sub of the id token issued for mlopez, which carries that user's numeric id.
        assertEquals("7", main.getRequestManager().getSubject());

        // A second nuevoProceso between sign-in and launch checks that the session outlives it:
        // LoginActivity must forward to MainActivity and finish.
        Host.nuevoProceso();
        LoginActivity login = Host.lanzar(LoginActivity.class);
        Host.esperar(() -> true);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void unCodigoQueNoSeCanjeaDevuelveElBoton() throws Exception {
        // A code that fails to be redeemed must show the error, give the sign-in button back, and
        // leave the stored AuthState unauthorized.
        LoginActivity login = Host.autorizar(null);

        assertEquals("Hubo un error al iniciar sesión. Intente nuevamente", Host.mensaje());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnIniciarSesion).getVisibility());
        assertFalse(AuthStateManager.getInstance(login).getCurrent().isAuthorized());
    }

    @Test
    public void sinConfiguracionCierraLaAplicacion() throws Exception {
        // With sinConexion in force the configuration never loads, so LoginActivity shows the
        // start-up error and finishes once it is accepted.
        Host.sinConexion();
        LoginActivity login = Host.lanzar(LoginActivity.class);

        assertEquals("Hubo un error al iniciar la aplicación", Host.mensaje());
        Host.aceptar();
        assertTrue(login.isFinishing());
    }

    @Test
    public void unToqueAntesDeQueLlegueLaConfiguracionNoHaceNada() throws Exception {
        // A slow network: the provider's discovery document has not arrived yet.
        List<Runnable> pendientes = new ArrayList<>();
        // Queued runnables are never run, so the AsyncTask that loads the configuration stays
        // pending while the button is clicked.
        ShadowPausedAsyncTask.overrideExecutor(pendientes::add);
        LoginActivity login = Host.lanzar(LoginActivity.class);
        login.findViewById(R.id.btnIniciarSesion).performClick();

        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertFalse(login.isFinishing());
    }
}
