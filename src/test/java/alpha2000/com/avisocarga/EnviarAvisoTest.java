/*
 * Tests sending a new load notice. setUp signs in and opens the form once the despachantes are
 * loaded, and completar fills every required field with a fixed address and a dispatch number
 * unique to each run. Sending first asks whether to create a deposit: No sends at once, and Yes
 * asks for a name and saves a deposit from the form's address before sending. The tests also check
 * the order of the empty-field messages, the server's own error text against the general one, and
 * that an edit to a rejected notice outlives leaving the app.
 */
package alpha2000.com.avisocarga;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnviarAvisoTest {
    /**
     * The two sentences are joined with no space between them, exactly as the app's message reads.
     */
    private static final String ENVIADO = "El aviso de carga fue enviado a nuestros servidores exitosamente."
            + "Espere unos minutos para que sea procesado";

    private MainActivity main;
    private CrearAvisoActivity crearAviso;
    /**
     * The remainder keeps at most eight digits of the clock, so each run sends a number the server
     * has not seen; for example, 123456789012 gives "26001IC56789012".
     */
    private final String nroDespacho = "26001IC" + System.nanoTime() % 100000000;

    @Before
    public void setUp() throws Exception {
        Host.nuevoProceso();
        main = Host.iniciarSesion("mlopez");
        crearAviso = Host.abrirCrearAviso(main);
    }

    private void escribir(int id, String texto) {
        ((EditText) crearAviso.findViewById(id)).setText(texto);
    }

    /**
     * Fills all six fields that the form requires; the CUIT decides which despachante the notice
     * goes to.
     */
    private void completar(String cuit) {
        escribir(R.id.txtNroDespachoCrearAviso, nroDespacho);
        escribir(R.id.txtCuitDespachanteCrearAviso, cuit);
        escribir(R.id.txtCalleCrearAviso, "Av. Costanera");
        escribir(R.id.txtNroPtaCrearAviso, "1200");
        escribir(R.id.txtLocalidadCrearAviso, "Buenos Aires");
        escribir(R.id.txtTelefonoCrearAviso, "1144445555");
    }

    @Test
    public void enviaElAvisoYLaGrillaLoEncuentra() throws Exception {
        completar("20111111112");
        crearAviso.findViewById(R.id.btnIniciarCreacionAviso).performClick();
        assertEquals("¿Desea crear un nuevo deposito?", Host.mensaje());
        // Declines creating a deposit, so the notice is sent straight away.
        Host.pulsar(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(ENVIADO, Host.mensaje());
        Host.aceptar();
        // Accepting the success message takes the form back to the main screen, whose grid loads
        // without a button press.
        MainActivity vuelta = Host.siguiente(crearAviso, MainActivity.class);
        RecyclerView grilla = vuelta.findViewById(R.id.grillaHistorico);
        Host.esperar(() -> grilla.getAdapter().getItemCount() > 0);
        // The notice just sent is expected in the grid's last row.
        View fila = Host.fila(grilla, grilla.getAdapter().getItemCount() - 1);
        assertEquals(nroDespacho, Host.texto(fila, R.id.txtFilaNroDespacho));
        assertEquals("Pendiente", Host.texto(fila, R.id.txtFilaEstado));
    }

    @Test
    public void creaElDepositoNuevoYEnvia() throws Exception {
        completar("20111111112");
        crearAviso.findViewById(R.id.btnIniciarCreacionAviso).performClick();
        // Yes to creating a deposit brings up the input box for its name.
        Host.aceptar();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Costanera");
        Host.aceptar();

        assertEquals(ENVIADO, Host.mensaje());
        Deposito deposito = DepositosManager.getInstance(crearAviso).getDepositos().get(0);
        assertEquals("Costanera", deposito.getNombre());
        // The street comes from the form's address, not from the input box.
        assertEquals("Av. Costanera", deposito.getCalle());
    }

    @Test
    public void rechazaLosCamposVaciosEnOrden() throws Exception {
        // The messages are listed in the same order as the fields, so the form is expected to
        // check the fields in that order.
        int[] campos = {R.id.txtNroDespachoCrearAviso, R.id.txtCuitDespachanteCrearAviso, R.id.txtCalleCrearAviso,
                R.id.txtNroPtaCrearAviso, R.id.txtLocalidadCrearAviso, R.id.txtTelefonoCrearAviso};
        String[] mensajes = {"Debes ingresar el número del despacho", "Debes ingresar el cuit del despachante",
                "Debes ingresar la calle del deposito", "Debes ingresar el nro. de puerta del deposito",
                "Debes ingresar la localidad del depostio", "Debes ingresar el telefono del deposito"};
        for (int i = 0; i < campos.length; i++) {
            crearAviso.findViewById(R.id.btnIniciarCreacionAviso).performClick();
            assertEquals(mensajes[i], Host.mensaje());
            Host.aceptar();
            // Filling field i after its message makes the next press stop at field i+1; the last
            // field is filled and no further press follows.
            escribir(campos[i], " 1 ");
        }
    }

    @Test
    public void muestraElMensajeDelServidorOUnErrorGeneral() throws Exception {
        // This CUIT is not linked to the user, and the server's own message is shown as it was
        // sent.
        completar("30999999990");
        crearAviso.findViewById(R.id.btnIniciarCreacionAviso).performClick();
        Host.pulsar(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("El despachante 30999999990 no está asociado al usuario", Host.mensaje());
        Host.aceptar();

        // A token the provider rejects gives the general message instead, and the form stays on
        // screen.
        Host.revocarAccessToken();
        crearAviso.findViewById(R.id.btnIniciarCreacionAviso).performClick();
        Host.pulsar(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Hubo un error al enviar el aviso de carga", Host.mensaje());
        assertEquals(View.VISIBLE, crearAviso.findViewById(R.id.layoutCrearAviso).getVisibility());
    }

    @Test
    public void corrigeUnAvisoRechazado() throws Exception {
        ((DateEditText) main.findViewById(R.id.dateDesdeMain)).setFecha(new GregorianCalendar(2026, Calendar.DECEMBER, 2));
        ((DateEditText) main.findViewById(R.id.dateHastaMain)).setFecha(new GregorianCalendar(2026, Calendar.DECEMBER, 2));
        main.findViewById(R.id.btnCargarGrillaMain).performClick();
        RecyclerView grilla = main.findViewById(R.id.grillaHistorico);
        Host.esperar(() -> grilla.getAdapter().getItemCount() == 1);
        Host.fila(grilla, 0).findViewById(R.id.btnEditarAvisoCarga).performClick();

        CrearAvisoActivity correccion = Host.siguiente(main, CrearAvisoActivity.class);
        // The form is filled after the screen opens, so the test waits for the dispatch number
        // before reading the fields.
        Host.esperar(() -> !Host.texto(correccion, R.id.txtNroDespachoCrearAviso).isEmpty());
        assertEquals("26001IC04000102B", Host.texto(correccion, R.id.txtNroDespachoCrearAviso));
        assertEquals("20222222223", Host.texto(correccion, R.id.txtCuitDespachanteCrearAviso));
        assertEquals("Calle Falsa", Host.texto(correccion, R.id.txtCalleCrearAviso));
        assertEquals("Rosario", Host.texto(correccion, R.id.txtLocalidadCrearAviso));

        // A change made before leaving the app and coming back stays in the form.
        ((EditText) correccion.findViewById(R.id.txtCalleCrearAviso)).setText("Calle Verdadera");
        // Counts queued minus finished requests, so the wait after the restart lasts until every
        // request started on coming back has answered, and only then is the edited street checked.
        AtomicInteger enCurso = new AtomicInteger();
        RequestQueueSingleton.getInstance(correccion).getRequestQueue().addRequestEventListener((request, evento) -> {
            if (evento == RequestQueue.RequestEvent.REQUEST_QUEUED) enCurso.incrementAndGet();
            if (evento == RequestQueue.RequestEvent.REQUEST_FINISHED) enCurso.decrementAndGet();
        });
        Host.controlador(correccion).pause().stop().restart().start().resume();
        Host.esperar(() -> enCurso.get() == 0);
        assertEquals("Calle Verdadera", Host.texto(correccion, R.id.txtCalleCrearAviso));
    }
}
