/*
 * Holds a despachante's cuit and nombre, and toString returns the nombre. mapToArray builds one
 * instance per map entry, using the key as cuit and the value as nombre.
 */
package alpha2000.com.avisocarga;

import java.util.ArrayList;
import java.util.Map;

public class Despachante {
    private String cuit;
    private String nombre;

    public Despachante(String cuit, String nombre){
        this.cuit = cuit;
        this.nombre = nombre;
    }

    public String getCuit() {
        return cuit;
    }

    public String getNombre() {
        return nombre;
    }

    @Override
    public String toString(){
        return nombre;
    }

    /**
     * The array follows the map's entry iteration order.
     */
    public static Despachante[] mapToArray(Map<String, String> map){
        ArrayList<Despachante> arrayList = new ArrayList<Despachante>();
        for(Map.Entry<String, String> entry : map.entrySet()){
            arrayList.add(new Despachante(entry.getKey(), entry.getValue()));
        }

        return arrayList.toArray(new Despachante[arrayList.size()]);
    }
}
