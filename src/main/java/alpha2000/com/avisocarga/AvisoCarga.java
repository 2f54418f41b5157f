/*
 * Data model for one cargo notice with a Gson-mapped state enum and a RecyclerView DiffUtil
 * callback. The state is sent as the strings "0" to "3" and mapped to Estado constants by their
 * SerializedName values. DIFF_CALLBACK treats two notices as the same row when their nroDespacho
 * values match and redraws that row only if any field differs.
 */
package alpha2000.com.avisocarga;

import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;

import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.jetbrains.annotations.Contract;

public class AvisoCarga {
    private String nroDespacho;
    private String cuitDespachante;
    private String calle;
    private String nroPta;
    private String localidad;
    private String telefono;
    private String observaciones;
    private String error;

    private String idAviso;

    /**
     * Deserialized from the string code; a code outside "0" to "3" maps to no constant.
     */
    private Estado estado;

    private Date fecha;
    private Date fechaAvisoOtorgado;
    private Date fechaCreacion;

    public enum Estado {
        @SerializedName("0")
        Pendiente(0),
        @SerializedName("1")
        Rechazado(1),
        @SerializedName("2")
        Aceptado(2),
        @SerializedName("3")
        Error(3);

        /**
         * Numeric code matching each constant's SerializedName, e.g. Aceptado has valor 2 and
         * arrives as "2".
         */
        private int valor;

        Estado(int valor) {
            this.valor = valor;
        }
        @Contract(pure = true)
        public int getValor() {
            return valor;
        }
    }

    public String getNroDespacho() {
        return nroDespacho;
    }

    public void setNroDespacho(String nroDespacho) {
        this.nroDespacho = nroDespacho;
    }

    public String getCuitDespachante() {
        return cuitDespachante;
    }

    public void setCuitDespachante(String cuitDespachante) {
        this.cuitDespachante = cuitDespachante;
    }

    public String getCalle() {
        return calle;
    }

    public void setCalle(String calle) {
        this.calle = calle;
    }

    public String getNroPta() {
        return nroPta;
    }

    public void setNroPta(String nroPta) {
        this.nroPta = nroPta;
    }

    public String getLocalidad() {
        return localidad;
    }

    public void setLocalidad(String localidad) {
        this.localidad = localidad;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getIdAviso() {
        return idAviso;
    }

    public void setIdAviso(String idAviso) {
        this.idAviso = idAviso;
    }

    public AvisoCarga.Estado getEstado() {
        return estado;
    }

    public void setEstado(AvisoCarga.Estado estado) {
        this.estado = estado;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public Date getFechaAvisoOtorgado() {
        return fechaAvisoOtorgado;
    }

    public void setFechaAvisoOtorgado(Date fechaAvisoOtorgado) {
        this.fechaAvisoOtorgado = fechaAvisoOtorgado;
    }

    public Date getFechaCreacion() {
        return fechaCreacion;
    }

    public void setFechaCreacion(Date fechaCreacion) {
        this.fechaCreacion = fechaCreacion;
    }

    /**
     * Lets a list adapter compute minimal updates when a new list of notices is submitted.
     */
    public static final DiffUtil.ItemCallback<AvisoCarga> DIFF_CALLBACK = new DiffUtil.ItemCallback<AvisoCarga>() {
        @Override
        public boolean areItemsTheSame(@NonNull AvisoCarga avisoCarga, @NonNull AvisoCarga otroAvisoCarga) {
            // Row identity is nroDespacho alone, and it must be non-null on the first item since
            // equals is called on it; two notices sharing a nroDespacho but with different idAviso
            // count as the same row.
            return avisoCarga.getNroDespacho().equals(otroAvisoCarga.getNroDespacho());
        }

        @Override
        public boolean areContentsTheSame(@NonNull AvisoCarga avisoCarga, @NonNull AvisoCarga otroAvisoCarga) {
            //NOTA: if you use equals, your object must properly override Object#equals()
            //Incorrectly returning false here will result in too many animations.
            return avisoCarga.getNroDespacho().equals(otroAvisoCarga.getNroDespacho()) &&
                    Objects.equal(avisoCarga.getCuitDespachante(), otroAvisoCarga.getCuitDespachante()) &&
                    Objects.equal(avisoCarga.getCalle(), otroAvisoCarga.getCalle()) &&
                    Objects.equal(avisoCarga.getNroPta(), otroAvisoCarga.getNroPta()) &&
                    Objects.equal(avisoCarga.getTelefono(), otroAvisoCarga.getTelefono()) &&
                    Objects.equal(avisoCarga.getLocalidad(), otroAvisoCarga.getLocalidad()) &&
                    Objects.equal(avisoCarga.getFecha(), otroAvisoCarga.getFecha()) &&
                    Objects.equal(avisoCarga.getObservaciones(), otroAvisoCarga.getObservaciones()) &&
                    Objects.equal(avisoCarga.getFechaCreacion(), otroAvisoCarga.getFechaCreacion()) &&
                    Objects.equal(avisoCarga.getError(), otroAvisoCarga.getError()) &&
                    Objects.equal(avisoCarga.getEstado(), otroAvisoCarga.getEstado()) &&
                    Objects.equal(avisoCarga.getIdAviso(), otroAvisoCarga.getIdAviso()) &&
                    Objects.equal(avisoCarga.getFechaAvisoOtorgado(), otroAvisoCarga.getFechaAvisoOtorgado());
        }
    };
}
