/*
 * Tests the main screen's search of load notices under Robolectric. Each test starts a new
 * process, signs in as mlopez and sets the range from 1 to 4 December 2026. It then presses a load
 * button and reads the rows as the grid's own adapter builds them. The checks cover how each state
 * is shown, a token refresh before a reload, that the last search survives rotation and a restart,
 * and that a failed search shows a message. cargar expects the progress bar to appear at once and
 * waits until it is gone.
 */
package alpha2000.com.avisocarga;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.openid.appauth.AuthState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class BuscarAvisosTest {
    private MainActivity main;
    private RecyclerView grilla;

    /**
     * Host.nuevoProceso drops every app singleton, so no session, queue or grid data carries over
     * from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        Host.nuevoProceso();
        main = Host.iniciarSesion("mlopez");
        grilla = main.findViewById(R.id.grillaHistorico);
        ((DateEditText) main.findViewById(R.id.dateDesdeMain)).setFecha(new GregorianCalendar(2026, Calendar.DECEMBER, 1));
        ((DateEditText) main.findViewById(R.id.dateHastaMain)).setFecha(new GregorianCalendar(2026, Calendar.DECEMBER, 4));
    }

    private void cargar(int boton) throws InterruptedException {
        main.findViewById(boton).performClick();
        // Checked right after the click, so the search must show the bar before any answer has
        // come back.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBarMain).getVisibility());
        Host.esperar(() -> main.findViewById(R.id.progressBarMain).getVisibility() == View.GONE);
    }

    /**
     * Scans every row by its dispatch number, so the checks don't depend on row order; with no
     * match it returns null, and the Host.texto call that follows then fails.
     */
    private View fila(String nroDespacho) {
        for (int i = 0; i < grilla.getAdapter().getItemCount(); i++) {
            View fila = Host.fila(grilla, i);
            if (Host.texto(fila, R.id.txtFilaNroDespacho).equals(nroDespacho)) {
                return fila;
            }
        }
        return null;
    }

    @Test
    public void buscaYMuestraCadaAvisoSegunSuEstado() throws Exception {
        cargar(R.id.btnCargarGrillaMain);

        // All four notices of this user in the range, with no CUIT filter.
        assertEquals(4, grilla.getAdapter().getItemCount());
        assertEquals(2026, AppSingleton.getInstance().getFechaHastaGrilla().get(Calendar.YEAR));
        // The rejected notice shows its error text and the error background colour, and it is the
        // one that can be edited.
        View rechazado = fila("26001IC04000102B");
        assertEquals("20222222223 - Despachos del Sur", Host.texto(rechazado, R.id.txtFilaDespachante));
        assertEquals("Rechazado", Host.texto(rechazado, R.id.txtFilaEstado));
        assertEquals("El domicilio del depósito no existe", Host.texto(rechazado, R.id.txtFilaError));
        assertEquals(ContextCompat.getColor(main, R.color.filaError), ((ColorDrawable) rechazado.getBackground()).getColor());
        assertEquals(View.VISIBLE, rechazado.findViewById(R.id.btnEditarAvisoCarga).getVisibility());
        // The granted notice shows its notice id and grant date, and has no edit button.
        View otorgado = fila("26001IC04000101A");
        assertEquals("Otorgado", Host.texto(otorgado, R.id.txtFilaEstado));
        assertEquals("AV-5501", Host.texto(otorgado, R.id.txtIdAviso));
        assertEquals(View.VISIBLE, otorgado.findViewById(R.id.txtFilaFechaAvisoOtorgado).getVisibility());
        assertEquals(View.GONE, otorgado.findViewById(R.id.btnEditarAvisoCarga).getVisibility());
        assertEquals("Pendiente", Host.texto(fila("26001IC04000104D"), R.id.txtFilaEstado));

        // The access token is taken as expired: the reload first gets a new one with the refresh token.
        AuthState estado = AuthStateManager.getInstance(main).getCurrent();
        String vencido = estado.getAccessToken();
        estado.setNeedsTokenRefresh(true);
        cargar(R.id.fabRefresh);
        // estado is the same object the manager holds, so the refreshed token shows up here; the
        // reload still finds the same four rows.
        assertNotEquals(vencido, estado.getAccessToken());
        assertEquals(4, grilla.getAdapter().getItemCount());
    }

    @Test
    public void laListaSobreviveAlGiroYEnHorizontalLosPanelesVanLadoALado() throws Exception {
        ((EditText) main.findViewById(R.id.txtCuitDespachanteMain)).setText("20111111112");
        cargar(R.id.btnCargarGrillaMain);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) main.findViewById(R.id.mainLayout)).getOrientation());

        // The "+" adds the qualifier to the current configuration rather than replacing it.
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange recreates the activity; the controller is still found by the first
        // instance, and get() now returns the new one.
        MainActivity girada = (MainActivity) Host.controlador(main).configurationChange().visible().get();
        Host.esperar(() -> girada.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);

        RecyclerView grillaGirada = girada.findViewById(R.id.grillaHistorico);
        assertEquals(2, grillaGirada.getAdapter().getItemCount());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) girada.findViewById(R.id.mainLayout)).getOrientation());

        // A new search after the turn is what a later start and another turn keep.
        ((EditText) girada.findViewById(R.id.txtCuitDespachanteMain)).setText("");
        girada.findViewById(R.id.btnCargarGrillaMain).performClick();
        // Clearing the CUIT and searching again gives all four rows, which is how the test can
        // tell the later search from the filtered one.
        Host.esperar(() -> grillaGirada.getAdapter().getItemCount() == 4);
        // Looked up by main, because Host keys each controller by the activity it first built.
        ActivityController<?> controlador = Host.controlador(main);
        controlador.pause().stop().restart().start().resume();
        RuntimeEnvironment.setQualifiers("+port");
        MainActivity otraVez = (MainActivity) controlador.configurationChange().visible().get();
        Host.esperar(() -> otraVez.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
        // Four rather than two shows that the kept result is the last search, not the first.
        assertEquals(4, ((RecyclerView) otraVez.findViewById(R.id.grillaHistorico)).getAdapter().getItemCount());
    }

    @Test
    public void unErrorAlBuscarSeAvisa() throws Exception {
        // With a token the provider no longer accepts, the search fails, and the screen must stay
        // usable behind the message.
        Host.revocarAccessToken();
        main.findViewById(R.id.btnCargarGrillaMain).performClick();

        assertEquals("Hubo un error al cargar la grilla", Host.mensaje());
        assertNotNull(main.findViewById(R.id.mainLayout));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainLayout).getVisibility());
    }
}
