/*
 * Keeps one shared, lazily created instance that caches screen state across activities: the date
 * range and importer CUIT chosen on the bulk registration grid, and the user's despachantes map.
 * getInstance builds it on first use with the default date range. clear drops it, so the next
 * getInstance starts again from those defaults with no despachantes.
 */
package alpha2000.com.avisocarga;

import java.util.Calendar;
import java.util.Map;

public class AppSingleton {

    /**
     * Null until the first getInstance call, and again after clear.
     */
    private static AppSingleton instance;

    //atributos que se cachean en el singleton
    //fecha necesaria cache para grilla de registro masivo
    private Calendar fechaDesdeGrilla;
    private Calendar fechaHastaGrilla;

    //cuit importador seleccionado en la grilla de registro masivo
    private String cuitImportadorGrilla;

    //mapa de despachantes de usuario que se cachean para no pedirlo al servidor por cada activity que se abre
    private Map<String,String> despachantes;

    /**
     * Default range runs from 15 days before today at 00:00:00 to today at 00:00:00, e.g. opened
     * on the 20th it covers the 5th to the 20th.
     */
    private AppSingleton() {

        fechaDesdeGrilla = Calendar.getInstance();
        fechaDesdeGrilla.add(Calendar.DAY_OF_MONTH, -15);
        fechaDesdeGrilla.set(Calendar.HOUR_OF_DAY, 0);
        fechaDesdeGrilla.set(Calendar.MINUTE, 0);
        fechaDesdeGrilla.set(Calendar.SECOND, 0);

        fechaHastaGrilla = Calendar.getInstance();
        fechaHastaGrilla.set(Calendar.HOUR_OF_DAY, 0);
        fechaHastaGrilla.set(Calendar.MINUTE, 0);
        fechaHastaGrilla.set(Calendar.SECOND, 0);
    }

    public String getCuitImportadorGrilla() {
        return cuitImportadorGrilla;
    }

    public void setCuitImportadorGrilla(String cuitImportadorGrilla) {
        this.cuitImportadorGrilla = cuitImportadorGrilla;
    }

    public Calendar getFechaDesdeGrilla() {
        return fechaDesdeGrilla;
    }

    public void setFechaDesdeGrilla(Calendar fechaDesdeGrilla) {
        this.fechaDesdeGrilla = fechaDesdeGrilla;
    }

    public Calendar getFechaHastaGrilla() {
        return fechaHastaGrilla;
    }

    public void setFechaHastaGrilla(Calendar fechaHastaGrilla) {
        this.fechaHastaGrilla = fechaHastaGrilla;
    }

    public Map<String, String> getDespachantes() {
        return despachantes;
    }

    public void setDespachantes(Map<String, String> despachantes) {
        this.despachantes = despachantes;
    }

    /**
     * Code still holding the old instance keeps its values; only later getInstance calls see fresh
     * defaults.
     */
    public static synchronized void clear() {
        instance = null;
    }

    /**
     * Synchronized so two threads calling at once cannot each build a separate instance.
     */
    public static synchronized AppSingleton getInstance() {
        if (instance == null) {
            instance = new AppSingleton();
        }

        return instance;
    }
}
