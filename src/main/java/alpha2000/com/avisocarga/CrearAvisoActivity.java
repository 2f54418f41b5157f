/*
 * Screen for filling in and sending a load notice (AvisoCarga). On start it shows a spinner until
 * the dispatcher list arrives. When it is launched with a dispatch number extra, it also fills the
 * form from a notice sent earlier, once both that notice and the dispatcher list have loaded.
 * Picker fragments fill the dispatcher CUIT or the deposit fields through the listener callbacks.
 * Saving checks the required fields, may offer to store the typed address as a new deposit, then
 * sends the notice and returns to MainActivity on success.
 */
package alpha2000.com.avisocarga;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Consumer;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Callable;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public class CrearAvisoActivity extends AuthActivity
    implements SelectDespachanteFragment.Listener,SelectDepositoFragment.Listener {

    private static final String TAG = "CrearAvisoActivity";

    /**
     * Intent extra key. When it is present, onStart loads the sent notice with that dispatch
     * number into the form, and the extra is removed after a successful load.
     */
    public static final String NRO_DESPACHO_EXTRA = "NroDespacho";

    private EditText txtNroDespacho;
    private EditText txtCuitDespachante;
    private EditText txtCalle;
    private EditText txtLocalidad;
    private EditText txtTelefono;
    private EditText txtObservaciones;
    private DateEditText dateFecha;
    private Button btnCrearAviso;
    private ImageButton btnSeleccionarDespachante;

    /**
     * Dispatcher list handed to the dispatcher picker. It stays null until the onStart request
     * succeeds, so opening the picker before then passes it null.
     */
    private Despachante[] despachantes;
    /**
     * Set only by onDepositoSeleccionado and never cleared. While it is false, guardar asks
     * whether to save the entered address as a new deposit before sending.
     */
    private boolean depositoSeleccionado = false;
    private EditText txtNroPta;
    private ProgressBar progressBar;
    private ScrollView scrollView;

    /**
     * Back lets the base class handle the press and then goes to MainActivity with the grid-reload
     * flag, like the toolbar arrow.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        volver();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crear_aviso);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Enviar aviso de carga");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    volver();
                }
            }
        );


        progressBar = findViewById(R.id.progressBarCrearAviso);
        scrollView = findViewById(R.id.layoutCrearAviso);
        txtNroDespacho = findViewById(R.id.txtNroDespachoCrearAviso);
        txtCuitDespachante = findViewById(R.id.txtCuitDespachanteCrearAviso);
        txtCalle = findViewById(R.id.txtCalleCrearAviso);
        txtNroPta = findViewById(R.id.txtNroPtaCrearAviso);
        txtLocalidad = findViewById(R.id.txtLocalidadCrearAviso);
        txtTelefono = findViewById(R.id.txtTelefonoCrearAviso);
        dateFecha = findViewById(R.id.dateFechaCrearAviso);
        // The form starts at the current date and time; a loaded notice's date replaces it later.
        dateFecha.setFecha(Calendar.getInstance());
        txtObservaciones = findViewById(R.id.txtObservacionesCrearAviso);
        btnCrearAviso = findViewById(R.id.btnIniciarCreacionAviso);
        btnCrearAviso.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    guardar();
                 }
            }
        );
        // Captured for the anonymous listeners, where this would refer to the listener itself.
        final CrearAvisoActivity activity = this;
        btnSeleccionarDespachante = findViewById(R.id.btnSeleccionarDespachanteCrearAviso);
        btnSeleccionarDespachante.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectDespachanteFragment.Mostrar(activity,despachantes);
                }
            }
        );

        ImageButton btnSeleccionarDeposito = findViewById(R.id.btnSeleccionarDepositoCrearAviso);
        btnSeleccionarDeposito.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectDepositoFragment.Mostrar(activity);
                }
            }
        );
    }

    /**
     * Reads the form and stops at the first required field that is blank after trimming, with a
     * message naming it. It then builds an AvisoCarga from the trimmed values and the picked date,
     * and either sends it at once or goes through the new-deposit dialogs. Observaciones and the
     * date are not required. Every dialog branch ends in enviarAvisoCarga, so declining or
     * cancelling only skips saving the deposit.
     */
    private void guardar(){

        String nroDespacho = txtNroDespacho.getText().toString();
        String cuitDespachante = txtCuitDespachante.getText().toString();
        final String calle = txtCalle.getText().toString();
        final String nroPta = txtNroPta.getText().toString();
        final String localidad = txtLocalidad.getText().toString();
        final String telefono = txtTelefono.getText().toString();

        if (nroDespacho == null || nroDespacho.trim().equals("")) {
            MessageBox.ShowOK(this,"Debes ingresar el número del despacho");
            return;
        }

        if (cuitDespachante == null || cuitDespachante.trim().equals("")) {
            MessageBox.ShowOK(this,"Debes ingresar el cuit del despachante");
            return;
        }

        if (calle == null || calle.trim().equals("")){
            MessageBox.ShowOK(this,"Debes ingresar la calle del deposito");
            return;
        }
        if (nroPta == null || nroPta.trim().equals("")){
            MessageBox.ShowOK(this,"Debes ingresar el nro. de puerta del deposito");
            return;
        }
        if (localidad == null || localidad.trim().equals("")){
            MessageBox.ShowOK(this,"Debes ingresar la localidad del depostio");
            return;
        }
        if (telefono == null || telefono.trim().equals("")){
            MessageBox.ShowOK(this,"Debes ingresar el telefono del deposito");
            return;
        }

        final AvisoCarga avisoCarga = new AvisoCarga();
        avisoCarga.setNroDespacho(nroDespacho.trim());
        avisoCarga.setCuitDespachante(cuitDespachante.trim());
        if (calle != null) avisoCarga.setCalle(calle.trim());
        if (nroPta != null) avisoCarga.setNroPta(nroPta.trim());
        if (localidad != null) avisoCarga.setLocalidad(localidad.trim());
        if (telefono != null) avisoCarga.setTelefono(telefono.trim());
        // The Calendar held by the date field is turned into a Date at the moment of saving.
        avisoCarga.setFecha(dateFecha.getFecha().getTime());
        String observaciones = txtObservaciones.getText().toString();
        final CrearAvisoActivity activity = this;
        if (observaciones != null) avisoCarga.setObservaciones(observaciones.trim());

        // A deposit chosen from the picker skips the offer, even if its fields were edited
        // afterwards.
        if (depositoSeleccionado){
            enviarAvisoCarga(avisoCarga);
        }else {
            MessageBox.ShowYesNo(
                this,
                "¿Desea crear un nuevo deposito?",
                new Runnable() {
                    @Override
                    public void run() {
                        // Yes leads to a name prompt. The new deposit reuses the notice's street,
                        // door number, locality and phone, and only its name comes from the
                        // prompt.
                        MessageBox.ShowInputBox(
                            activity,
                            "Ingrese el nombre del nuevo deposito",
                            new Consumer<String>() {
                                @Override
                                public void accept(String nombreDeposito) {

                                    Deposito deposito = new Deposito();
                                    deposito.setNombre(nombreDeposito);
                                    deposito.setCalle(calle.trim());
                                    deposito.setLocalidad(localidad.trim());
                                    deposito.setNroPta(nroPta.trim());
                                    deposito.setTelefono(telefono.trim());
                                    DepositosManager depositosManager = DepositosManager.getInstance(activity);
                                    boolean BDActualizada = depositosManager.addDeposito(deposito);
                                    // A failed save only shows a message; the notice is still sent
                                    // right after.
                                    if (!BDActualizada) {
                                        MessageBox.ShowOK(
                                            activity,
                                            "Hubo un error al guardar el nuevo deposito"
                                        );
                                    }
                                    enviarAvisoCarga(avisoCarga);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    enviarAvisoCarga(avisoCarga);
                                }
                            }
                        );
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        enviarAvisoCarga(avisoCarga);
                    }
                }

            );
        }

    }

    /**
     * Swaps the form for the spinner, sends the notice through the request manager inherited from
     * AuthActivity, and reacts when the future completes. On success a confirmation appears whose
     * OK returns to MainActivity, and the spinner stays up meanwhile. On failure the form comes
     * back with the entered values, so the user can correct them and send again.
     */
    private void enviarAvisoCarga(AvisoCarga avisoCarga){
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        ListenableFuture futureAvisoEnviado = getRequestManager().sendAvisoCarga(avisoCarga);
        final CrearAvisoActivity activity = this;

        // directExecutor runs the callback on whichever thread completes the future, so the view
        // updates below depend on that being the UI thread.
        Futures.addCallback(futureAvisoEnviado, new FutureCallback() {
            @Override
            public void onSuccess(@NullableDecl Object result) {
                MessageBox.ShowOK(
                    activity,
                    "El aviso de carga fue enviado a nuestros servidores exitosamente." +
                        "Espere unos minutos para que sea procesado",
                    new Runnable() {
                        @Override
                        public void run() {
                            volver();
                        }
                    }
                );
            }
            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG,"Error al enviar aviso carga",t);
                // A 400 response carries the server's explanation in its body, decoded with the
                // charset taken from the response headers and shown as is. Any other status, or a
                // failure that is not a VolleyError, gets the generic message.
                if (t instanceof VolleyError){
                    VolleyError error = (VolleyError) t;
                    // los errores de conexión no traen respuesta
                    if (error.networkResponse != null && error.networkResponse.statusCode == 400){
                        try {
                            String message = new String(error.networkResponse.data,HttpHeaderParser.parseCharset(error.networkResponse.headers));
                            MessageBox.ShowOK(activity, message);
                        }catch (UnsupportedEncodingException e) {
                            Log.e(TAG,"Error al obtener mensaje de error 400",e);
                            MessageBox.ShowOK(activity,"Hubo un error al enviar el aviso de carga");
                        }
                    }else {
                        MessageBox.ShowOK(activity,"Hubo un error al enviar el aviso de carga");
                    }
                }else {
                    MessageBox.ShowOK(activity,"Hubo un error al enviar el aviso de carga");
                }
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }
        },MoreExecutors.directExecutor());
    }

    /**
     * Runs on every start, not only the first, so the dispatcher request and the prefill check
     * repeat when the user returns to this screen. The spinner hides only when the dispatcher list
     * arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        final CrearAvisoActivity activity = this;

        ListenableFuture<Map<String, String>> futureDespachantes = getFutureDespachantes();
        Futures.addCallback(futureDespachantes,
            new FutureCallback<Map<String, String>>() {
                @Override
                public void onSuccess(@NullableDecl Map<String, String> result) {
                    progressBar.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    // The received map becomes the array later passed to the dispatcher picker.
                    activity.despachantes = Despachante.mapToArray(result);
                }

                @Override
                public void onFailure(Throwable t) {

                }
            }
            ,MoreExecutors.directExecutor()
        );

        Bundle extras = this.getIntent().getExtras();
        if (extras != null){
            String nroDespacho = extras.getString(NRO_DESPACHO_EXTRA,null);
            if (nroDespacho != null) {
                cargarDatosAvisoCargaExistentes(nroDespacho);
            }
        }
    }

    /**
     * Requests the notice sent for this dispatch number and fills the form only after both it and
     * the dispatcher list have succeeded. If either request fails, the combined future fails and
     * only an error message is shown. The extra is then kept, so the next onStart tries again.
     */
    private void cargarDatosAvisoCargaExistentes(final String nroDespacho){

        final ListenableFuture<AvisoCarga> futureCargarDatosAviso = getRequestManager().getAvisoCargaEnviado(nroDespacho);

        ListenableFuture<AvisoCarga> futureDespachantesYAvisoCargado =
            Futures.whenAllSucceed(
                futureCargarDatosAviso,
                getFutureDespachantes()
            ).call(
                new Callable<AvisoCarga>() {
                    @Override
                    public AvisoCarga call() throws Exception {
                        // Both inputs have already succeeded here, so get returns the loaded
                        // notice without blocking.
                        return futureCargarDatosAviso.get();
                    }
                }
                ,MoreExecutors.directExecutor()
            );

        Futures.addCallback(
            futureDespachantesYAvisoCargado,
            new FutureCallback<AvisoCarga>() {
                @Override
                public void onSuccess(@NullableDecl AvisoCarga result) {
                    txtNroDespacho.setText(result.getNroDespacho());
                    txtCuitDespachante.setText(result.getCuitDespachante());
                    txtCalle.setText(result.getCalle());
                    txtLocalidad.setText(result.getLocalidad());
                    txtTelefono.setText(result.getTelefono());
                    txtNroPta.setText(result.getNroPta());
                    txtObservaciones.setText(result.getObservaciones());
                    dateFecha.setFecha(result.getFecha());
                    // Loaded once: a later onStart keeps what the user has changed since.
                    getIntent().removeExtra(NRO_DESPACHO_EXTRA);
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG,"Error al cargar aviso carga existente (despacho " + nroDespacho + " )",t );
                    MessageBox.ShowOK(CrearAvisoActivity.this, "Hubo un error al cargar el aviso de carga");
                }
            },
            MoreExecutors.directExecutor()
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Starts MainActivity with the flag asking it to reload its grid, then finishes this activity
     * so it is not left behind it.
     */
    private void volver(){
        Intent intent = new Intent(this,MainActivity.class);
        intent.putExtra(MainActivity.CARGAR_GRILLA_EXTRA, true);
        startActivity(intent);
        finish();
    }


    /**
     * Picker callback that fills only the CUIT field and leaves every other field as it is.
     */
    @Override
    public void onDespachanteSeleccionado(String cuitDespachante) {
        txtCuitDespachante.setText(cuitDespachante);
    }

    /**
     * Copies the picked deposit's address and phone into the form and marks a deposit as chosen;
     * the deposit's name is not part of the notice.
     */
    @Override
    public void onDepositoSeleccionado(Deposito deposito) {
        txtCalle.setText(deposito.getCalle());
        txtLocalidad.setText(deposito.getLocalidad());
        txtTelefono.setText(deposito.getTelefono());
        txtNroPta.setText(deposito.getNroPta());
        depositoSeleccionado = true;
    }
}
