package alpha2000.com.avisocarga;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IniciarSesionTest {

    @Before
    public void setUp() throws Exception {
        Host.nuevoProceso();
    }

    @Test
    public void iniciaSesionYAbreLaPantallaPrincipal() throws Exception {
        MainActivity main = Host.iniciarSesion("mlopez");

        assertTrue(AuthStateManager.getInstance(main).getCurrent().isAuthorized());
        assertEquals("7", main.getRequestManager().getSubject());
    }
}
