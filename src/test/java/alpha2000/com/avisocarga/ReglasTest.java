/*
 * Plain JUnit tests, with no Robolectric runner. The first test feeds each state code to Gson as a
 * JSON string and checks the mapping both ways. The second changes the singleton's filter before
 * clear() and then checks the fresh defaults.
 */
package alpha2000.com.avisocarga;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Calendar;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the screens rest on: the state codes the web API sends, and the cached search filter. */
public class ReglasTest {

    @Test
    public void losCodigosDeEstadoSeLeenComoEstados() {
        // The array is indexed by code: 0 is Pendiente, 1 Rechazado, 2 Aceptado and 3 Error; the
        // codes arrive as JSON strings, not numbers.
        AvisoCarga.Estado[] estados = {AvisoCarga.Estado.Pendiente, AvisoCarga.Estado.Rechazado,
                AvisoCarga.Estado.Aceptado, AvisoCarga.Estado.Error};
        for (int codigo = 0; codigo < estados.length; codigo++) {
            AvisoCarga aviso = new Gson().fromJson("{\"estado\":\"" + codigo + "\"}", AvisoCarga.class);
            assertEquals(estados[codigo], aviso.getEstado());
            assertEquals(codigo, aviso.getEstado().getValor());
        }
        // A code outside 0..3, such as "7", must give a null state rather than an exception.
        assertNull(new Gson().fromJson("{\"estado\":\"7\"}", AvisoCarga.class).getEstado());
    }

    @Test
    public void elFiltroEmpiezaEnLosUltimosQuinceDiasYClearLoVuelveAEmpezar() {
        AppSingleton.getInstance().setCuitImportadorGrilla("20111111112");
        AppSingleton.getInstance().setDespachantes(new HashMap<>());
        // Moving desde back a year changes the Calendar the singleton returns, so the later
        // asserts show that clear() does not keep that edit.
        AppSingleton.getInstance().getFechaDesdeGrilla().add(Calendar.YEAR, -1);
        AppSingleton.clear();

        AppSingleton singleton = AppSingleton.getInstance();
        assertNull(singleton.getCuitImportadorGrilla());
        assertNull(singleton.getDespachantes());
        Calendar hoy = Calendar.getInstance();
        Calendar hasta = singleton.getFechaHastaGrilla();
        assertEquals(hoy.get(Calendar.DAY_OF_YEAR), hasta.get(Calendar.DAY_OF_YEAR));
        // Hour, minute and second are never negative, so a sum of 0 means all three are 0: hasta
        // is today at midnight.
        assertEquals(0, hasta.get(Calendar.HOUR_OF_DAY) + hasta.get(Calendar.MINUTE) + hasta.get(Calendar.SECOND));
        hoy.add(Calendar.DAY_OF_MONTH, -15);
        Calendar desde = singleton.getFechaDesdeGrilla();
        // Year is compared as well as day of year, which covers the case where fifteen days back
        // falls in the previous year.
        assertEquals(hoy.get(Calendar.YEAR), desde.get(Calendar.YEAR));
        assertEquals(hoy.get(Calendar.DAY_OF_YEAR), desde.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, desde.get(Calendar.HOUR_OF_DAY));
    }
}
