/*
 * Form for creating a deposit or, when launched with a Deposito serialized as JSON in an extra,
 * editing one with its name locked. Saving requires a non-blank name, builds a new Deposito from
 * the trimmed fields and hands it to DepositosManager.addDeposito before closing, in both modes.
 */
package alpha2000.com.avisocarga;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

public class CrearEditarDepositoActivity extends AuthActivity {

    /**
     * Extra key holding the deposit as a Gson JSON string; its presence switches the screen to
     * edit mode.
     */
    public static final String DEPOSITO_EXTRA_TAG = "Deposito";
    /**
     * True only when the extra was present and parsed; onCreate uses it at its end to pick the
     * toolbar title.
     */
    private boolean editar = false;
    private TextView txtNombre;
    private TextView txtCalle;
    private TextView txtNroPta;
    private TextView txtLocalidad;
    private TextView txtTelefono;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crear_editar_deposito);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title stays blank until the mode is known and is set at the end of onCreate.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        txtNombre = findViewById(R.id.txtNombreDeposito);
        txtCalle = findViewById(R.id.txtCalleDeposito);
        txtNroPta = findViewById(R.id.txtNroPtaDeposito);
        txtLocalidad = findViewById(R.id.txtLocalidadDeposito);
        txtTelefono = findViewById(R.id.txtTelefonoDeposito);

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            String depositoJson = extras.getString(DEPOSITO_EXTRA_TAG,null);
            if (depositoJson != null){
                Gson gson = new Gson();
                Deposito deposito = gson.fromJson(depositoJson,Deposito.class);
                editar = true;
                txtNombre.setText(deposito.getNombre());
                // The name can't be changed while editing, so the saved deposit keeps the name it
                // was opened with.
                txtNombre.setEnabled(false);
                txtCalle.setText(deposito.getCalle());
                txtNroPta.setText(deposito.getNroPta());
                txtLocalidad.setText(deposito.getLocalidad());
                txtTelefono.setText(deposito.getTelefono());
            }
        }

        Button btnGuardarCambios = findViewById(R.id.btnGuardarCambiosDeposito);
        btnGuardarCambios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guardarCambios();
            }
        });

        if (editar){
            toolbar.setTitle("Modificar deposito");
        }else {
            toolbar.setTitle("Nuevo deposito");
        }
    }

    /**
     * Only the name is required; the other fields are stored trimmed, even when they are blank.
     * The screen closes whatever addDeposito returns.
     */
    private void guardarCambios(){
        String nombreDeposito = txtNombre.getText().toString();
        if (nombreDeposito == null || nombreDeposito.trim().equals("")) {
            MessageBox.ShowOK(this,"Debe ingresar el nombre del deposito");
            return;
        }
        Deposito deposito = new Deposito();
        deposito.setNombre(nombreDeposito.trim());
        String calle = txtCalle.getText().toString();
        if (calle != null) deposito.setCalle(calle.trim());
        String nroPta = txtNroPta.getText().toString();
        if (nroPta != null) deposito.setNroPta(nroPta.trim());
        String localidad = txtLocalidad.getText().toString();
        if (localidad != null) deposito.setLocalidad(localidad.trim());
        String telefono = txtTelefono.getText().toString();
        if (telefono != null) deposito.setTelefono(telefono.trim());
        DepositosManager depositosManager = DepositosManager.getInstance(this);
        depositosManager.addDeposito(deposito);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

}
