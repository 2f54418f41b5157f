/*
 * Robolectric tests of what a session brings and how its absence or expiry is handled. They cover
 * the despachantes cached in AppSingleton after sign-in, MainActivity sending a user with no
 * session to LoginActivity, and a revoked access token leading to LogoutActivity.
 */
package alpha2000.com.avisocarga;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SesionTest {

    @Before
    public void setUp() throws Exception {
        Host.nuevoProceso();
    }

    @Test
    public void losDespachantesDelUsuarioQuedanEnCache() throws Exception {
        Host.iniciarSesion("mlopez");

        Map<String, String> despachantes = AppSingleton.getInstance().getDespachantes();
        // mlopez has two despachantes; the cache maps each CUIT to its name.
        assertEquals(2, despachantes.size());
        assertEquals("Despachos del Sur", despachantes.get("20222222223"));
    }

    @Test
    public void sinSesionVuelveAlLogin() throws Exception {
        MainActivity main = Host.lanzar(MainActivity.class);

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void unaSesionVencidaCierraLaSesion() throws Exception {
        MainActivity main = Host.iniciarSesion("mlopez");
        // With the cache cleared and the access token revoked, opening depositos must report the
        // expired session and, once accepted, start LogoutActivity.
        AppSingleton.clear();
        Host.revocarAccessToken();
        main.findViewById(R.id.fabDepositos).performClick();
        DepositosActivity depositos = Host.siguiente(main, DepositosActivity.class);

        assertEquals("La sesión ha expirado", Host.mensaje());
        Host.aceptar();
        assertEquals(LogoutActivity.class.getName(), shadowOf(depositos).getNextStartedActivity().getComponent().getClassName());
    }
}
