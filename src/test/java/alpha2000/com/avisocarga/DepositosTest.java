/*
 * Tests the deposits screens and DepositosManager. Through the UI, a deposit is added, shown in
 * the list, opened for editing with its name locked, and deleted after a confirmation that names
 * it. A new deposit needs a name, the name is trimmed, and it is still there in a new process. The
 * manager on its own replaces a deposit that has the same name and answers true to deleting a name
 * it doesn't have.
 */
package alpha2000.com.avisocarga;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DepositosTest {

    @Before
    public void setUp() throws Exception {
        Host.nuevoProceso();
    }

    /**
     * Builds a deposit with only a name and a street, for the manager test that uses no screen.
     */
    private static Deposito deposito(String nombre, String calle) {
        Deposito deposito = new Deposito();
        deposito.setNombre(nombre);
        deposito.setCalle(calle);
        return deposito;
    }

    private static String titulo(CrearEditarDepositoActivity pantalla) {
        return ((Toolbar) pantalla.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void agregaEditaYBorraDepositos() throws Exception {
        MainActivity main = Host.iniciarSesion("mlopez");
        main.findViewById(R.id.fabDepositos).performClick();
        DepositosActivity depositos = Host.siguiente(main, DepositosActivity.class);
        View noHay = depositos.findViewById(R.id.txtNoHayDepositos);
        assertEquals(View.VISIBLE, noHay.getVisibility());

        depositos.findViewById(R.id.fabCrearDeposito).performClick();
        CrearEditarDepositoActivity nuevo = Host.siguiente(depositos, CrearEditarDepositoActivity.class);
        ((EditText) nuevo.findViewById(R.id.txtNombreDeposito)).setText("Central");
        nuevo.findViewById(R.id.btnGuardarCambiosDeposito).performClick();
        assertTrue(nuevo.isFinishing());
        // Pausing and resuming the list screen is how it is brought back after the form closes;
        // the wait then sees the empty-list message go away.
        Host.controlador(depositos).pause().resume();
        Host.esperar(() -> noHay.getVisibility() == View.GONE);

        RecyclerView lista = depositos.findViewById(R.id.recyclerListDepositos);
        // Host.fila builds the row as the adapter does; its buttons still carry the listeners the
        // adapter set.
        View fila = Host.fila(lista, 0);
        assertEquals("Central", Host.texto(fila, R.id.txtFilaDeposito));
        fila.findViewById(R.id.btnEditarFilaDeposito).performClick();
        CrearEditarDepositoActivity edicion = Host.siguiente(depositos, CrearEditarDepositoActivity.class);
        assertEquals("Modificar deposito", titulo(edicion));
        assertEquals("Central", Host.texto(edicion, R.id.txtNombreDeposito));
        // In edit mode the name can't be changed, matching the manager, which identifies a deposit
        // by its name.
        assertFalse(edicion.findViewById(R.id.txtNombreDeposito).isEnabled());

        fila.findViewById(R.id.btnBorrarFilaDeposito).performClick();
        assertEquals("¿Está seguro que desea eliminar el deposito Central?", Host.mensaje());
        Host.aceptar();
        Host.esperar(() -> noHay.getVisibility() == View.VISIBLE);
        assertTrue(DepositosManager.getInstance(depositos).getDepositos().isEmpty());

        depositos.onBackPressed();
        // Going back from the list starts the main screen with the extra that asks it to reload
        // the grid.
        assertTrue(shadowOf(depositos).getNextStartedActivity().getBooleanExtra(MainActivity.CARGAR_GRILLA_EXTRA, false));
    }

    @Test
    public void unDepositoNuevoNecesitaNombreYSobreviveALaAplicacion() throws Exception {
        Host.iniciarSesion("mlopez");
        // Opened directly rather than from the list, as a new deposit, so the title reads "Nuevo
        // deposito".
        CrearEditarDepositoActivity nuevo = Host.lanzar(CrearEditarDepositoActivity.class);
        assertEquals("Nuevo deposito", titulo(nuevo));
        nuevo.findViewById(R.id.btnGuardarCambiosDeposito).performClick();
        assertEquals("Debe ingresar el nombre del deposito", Host.mensaje());

        ((EditText) nuevo.findViewById(R.id.txtNombreDeposito)).setText(" Norte ");
        ((EditText) nuevo.findViewById(R.id.txtCalleDeposito)).setText("Ruta 9");
        nuevo.findViewById(R.id.btnGuardarCambiosDeposito).performClick();

        // Dropping the singletons forces the manager to read the deposits back from storage.
        Host.nuevoProceso();
        List<Deposito> guardados = DepositosManager.getInstance(RuntimeEnvironment.getApplication()).getDepositos();
        assertEquals(1, guardados.size());
        assertEquals("Norte", guardados.get(0).getNombre());
        assertEquals("Ruta 9", guardados.get(0).getCalle());
    }

    @Test
    public void elManagerReemplazaPorNombreYNoBorraLoQueNoTiene() {
        // Only the application context is needed; no screen or sign-in is involved.
        DepositosManager manager = DepositosManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(manager.addDeposito(deposito("Central", "Av. Costanera")));
        assertTrue(manager.addDeposito(deposito("Norte", "Ruta 9")));
        // Same name as the first: the list stays at two, with the new Central after Norte, so the
        // old entry is removed and the new one is appended.
        assertTrue(manager.addDeposito(deposito("Central", "Calle Falsa")));
        // "Sur" is not in the list, yet the call still reports true.
        assertTrue(manager.deleteDeposito("Sur"));

        List<Deposito> depositos = manager.getDepositos();
        assertEquals(2, depositos.size());
        assertEquals("Norte", depositos.get(0).getNombre());
        assertEquals("Calle Falsa", depositos.get(1).getCalle());
    }
}
