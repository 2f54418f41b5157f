/*
 * Plain holder for a deposit's name, street, door number, locality and phone, with a DiffUtil
 * callback that treats the name as an item's identity and compares all five fields to detect
 * content changes.
 */
package alpha2000.com.avisocarga;

import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;

import com.google.common.base.Objects;

public class Deposito {
    private String nombre;
    private String calle;
    private String nroPta;
    private String localidad;
    private String telefono;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getLocalidad() {
        return localidad;
    }

    public void setLocalidad(String localidad) {
        this.localidad = localidad;
    }

    public String getCalle() {
        return calle;
    }

    public void setCalle(String calle) {
        this.calle = calle;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getNroPta(){ return nroPta; }

    public void setNroPta(String nroPta){ this.nroPta = nroPta; }

    /**
     * The string form is just the name, or null when it is unset.
     */
    @Override
    public String toString(){
        return this.nombre;
    }

    /**
     * areItemsTheSame matches by name alone, so two deposits with the same name count as the same
     * item. Both methods call equals on the first deposit's name, so that name must not be null.
     * The other fields go through Objects.equal, which treats two nulls as equal.
     */
    public static final DiffUtil.ItemCallback<Deposito> DIFF_CALLBACK = new
            DiffUtil.ItemCallback<Deposito>() {
        @Override
        public boolean areItemsTheSame(@NonNull Deposito deposito, @NonNull Deposito otroDeposito) {
            return deposito.getNombre().equals(otroDeposito.getNombre());
        }

        @Override
        public boolean areContentsTheSame(@NonNull Deposito deposito, @NonNull Deposito otroDeposito) {
            return deposito.getNombre().equals(otroDeposito.getNombre())
                    && Objects.equal(deposito.getCalle(),otroDeposito.getCalle())
                    && Objects.equal(deposito.getNroPta(),otroDeposito.getNroPta())
                    && Objects.equal(deposito.getLocalidad(),otroDeposito.getLocalidad())
                    && Objects.equal(deposito.getTelefono(),otroDeposito.getTelefono());

        }
    };
}
