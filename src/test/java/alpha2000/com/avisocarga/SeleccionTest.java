/*
 * Robolectric tests of the choosers on MainActivity and CrearAvisoActivity. Each test signs in
 * through Host, clicks the button that opens a chooser, answers the dialog and checks which fields
 * get filled. List choosers are AlertDialogs found with lista(). Date fields open a
 * DatePickerDialog whose value is set with updateDate before Host.aceptar() confirms it. On the
 * creation screen that confirmation leads to a TimePickerDialog, while a search date stops at the
 * day.
 */
package alpha2000.com.avisocarga;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The pickers: a despachante, a saved deposito, a date and time. */
@RunWith(RobolectricTestRunner.class)
public class SeleccionTest {

    @Before
    public void setUp() throws Exception {
        Host.nuevoProceso();
    }

    /**
     * Waits until an AlertDialog is shown, then checks its title, so a dialog other than the
     * expected chooser fails the test instead of being clicked.
     */
    private static AlertDialog lista(String titulo) throws InterruptedException {
        Host.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(titulo, shadowOf(dialogo).getTitle().toString());
        return dialogo;
    }

    @Test
    public void elDespachanteElegidoLlenaElCuit() throws Exception {
        MainActivity main = Host.iniciarSesion("mlopez");
        main.findViewById(R.id.btnSeleccionarDespachanteMain).performClick();

        AlertDialog dialogo = lista("Seleccione un despachante");
        // The item is read before the click, so the expected CUIT comes from the same adapter row
        // the click picks.
        Despachante primero = (Despachante) dialogo.getListView().getAdapter().getItem(0);
        shadowOf(dialogo).clickOnItem(0);
        assertEquals(primero.getCuit(), ((EditText) main.findViewById(R.id.txtCuitDespachanteMain)).getText().toString());
    }

    @Test
    public void unUsuarioSinDespachantesNoTieneQueElegir() throws Exception {
        // jperez has no despachantes, so the button must give a message instead of a list.
        MainActivity main = Host.iniciarSesion("jperez");
        main.findViewById(R.id.btnSeleccionarDespachanteMain).performClick();

        assertEquals("El usuario actual no tiene ningun despachante asociado", Host.mensaje());
    }

    @Test
    public void elDepositoElegidoLlenaLaDireccion() throws Exception {
        CrearAvisoActivity crearAviso = Host.abrirCrearAviso(Host.iniciarSesion("mlopez"));
        crearAviso.findViewById(R.id.btnSeleccionarDepositoCrearAviso).performClick();
        // With no depositos saved, the button only reports "No hay depositos"; the same button is
        // clicked again once one is added.
        assertEquals("No hay depositos", Host.mensaje());

        Deposito deposito = new Deposito();
        deposito.setNombre("Central");
        deposito.setCalle("Av. Costanera");
        deposito.setNroPta("1200");
        deposito.setLocalidad("Buenos Aires");
        deposito.setTelefono("1144445555");
        // Adding through DepositosManager on the activity's context makes the second click list
        // this deposito as item 0. The name is not among the fields checked.
        DepositosManager.getInstance(crearAviso).addDeposito(deposito);
        crearAviso.findViewById(R.id.btnSeleccionarDepositoCrearAviso).performClick();
        shadowOf(lista("Seleccione un deposito")).clickOnItem(0);

        assertEquals("Av. Costanera", Host.texto(crearAviso, R.id.txtCalleCrearAviso));
        assertEquals("1200", Host.texto(crearAviso, R.id.txtNroPtaCrearAviso));
        assertEquals("Buenos Aires", Host.texto(crearAviso, R.id.txtLocalidadCrearAviso));
        assertEquals("1144445555", Host.texto(crearAviso, R.id.txtTelefonoCrearAviso));
    }

    @Test
    public void laFechaDelAvisoPideTambienLaHora() throws Exception {
        CrearAvisoActivity crearAviso = Host.abrirCrearAviso(Host.iniciarSesion("mlopez"));
        crearAviso.findViewById(R.id.dateFechaCrearAviso).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picked value takes effect when Host.aceptar() confirms the dialog, after which the
        // latest dialog must be the TimePickerDialog.
        fecha.updateDate(2026, Calendar.DECEMBER, 24);
        Host.aceptar();
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(15, 30);
        Host.aceptar();

        // Building the expected text with the default locale's SHORT date and time format keeps
        // the assert independent of the locale the tests run in.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(new GregorianCalendar(2026, Calendar.DECEMBER, 24, 15, 30).getTime()),
                Host.texto(crearAviso, R.id.dateFechaCrearAviso));
    }

    @Test
    public void lasFechasDeBusquedaSonDias() throws Exception {
        MainActivity main = Host.iniciarSesion("mlopez");
        main.findViewById(R.id.dateDesdeMain).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        fecha.updateDate(2026, Calendar.NOVEMBER, 2);
        Host.aceptar();

        DateEditText desde = main.findViewById(R.id.dateDesdeMain);
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(2026, Calendar.NOVEMBER, 2).getTime()),
                desde.getText().toString());
        // DateEditText keeps a Calendar besides its text; hour 0 shows that a search date carries
        // no time of day, unlike the creation date.
        assertEquals(0, desde.getFecha().get(Calendar.HOUR_OF_DAY));
    }
}
