package alpha2000.com.avisocarga;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IniciarSesionTest {

    @Before
    public void setUp() throws Exception {
        Host.nuevoProceso();
    }

    @Test
    public void iniciaSesionYLaSesionSobreviveAlReinicio() throws Exception {
        MainActivity main = Host.iniciarSesion("mlopez");
        assertEquals("7", main.getRequestManager().getSubject());

        Host.nuevoProceso();
        LoginActivity login = Host.lanzar(LoginActivity.class);
        Host.esperar(() -> true);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void unCodigoQueNoSeCanjeaDevuelveElBoton() throws Exception {
        LoginActivity login = Host.lanzar(LoginActivity.class);
        Host.esperar(() -> true);
        login.findViewById(R.id.btnIniciarSesion).performClick();
        Intent autorizacion = shadowOf(login).getNextStartedActivityForResult().intent;
        ActivityController<Activity> gestion = Host.lanzar(autorizacion);
        Uri pagina = shadowOf(gestion.get()).getNextStartedActivity().getData();
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("alpha2000.com.avisocarga://login?code=falso&state="
                + pagina.getQueryParameter("state")));
        Activity receptor = Host.lanzar(redirect).get();
        gestion.pause().stop().newIntent(shadowOf(receptor).getNextStartedActivity()).restart().start().resume();
        shadowOf(login).receiveResult(autorizacion, shadowOf(gestion.get()).getResultCode(), shadowOf(gestion.get()).getResultIntent());

        assertEquals("Hubo un error al iniciar sesión. Intente nuevamente", Host.mensaje());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnIniciarSesion).getVisibility());
        assertFalse(AuthStateManager.getInstance(login).getCurrent().isAuthorized());
    }

    @Test
    public void sinConfiguracionCierraLaAplicacion() throws Exception {
        Host.sinConexion();
        LoginActivity login = Host.lanzar(LoginActivity.class);

        assertEquals("Hubo un error al iniciar la aplicación", Host.mensaje());
        Host.aceptar();
        assertTrue(login.isFinishing());
    }
}
