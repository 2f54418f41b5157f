/*
 * Shows the load notices (AvisoCarga) found for a dispatcher CUIT and a date range, and lets the
 * user open a failed or rejected notice for editing or move to other screens. onStart hides the
 * layout behind a progress bar until the dispatcher map future completes. Its callback then fills
 * despachantes, puts the filters kept in AppSingleton back into the fields, and either loads the
 * list, when the intent asks for it, or restores the list saved as JSON by onSaveInstanceState.
 * cargarGrilla queries the request manager and hands the result to GrillaAdapter. Each row reads
 * despachantes to append a dispatcher name, so that array is set in the same callback before
 * either path fills the list.
 */
package alpha2000.com.avisocarga;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.recyclerview.extensions.ListAdapter;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public class MainActivity extends AuthActivity implements SelectDespachanteFragment.Listener {

    /**
     * Intent extra key. onStart loads the list as soon as the dispatchers arrive only when the
     * extras hold true under this key.
     */
    public static final String CARGAR_GRILLA_EXTRA = "CargarGrilla";

    private static final String TAG = "MainActivity";
    /**
     * Bundle key for the JSON of the current list. onSaveInstanceState writes it and onStart reads
     * it at most once.
     */
    private static final String CLAVE_LISTA_GRILLA = "ListaGrilla";

    /**
     * Built from the map result in onStart. The select-dispatcher dialog receives it, and every
     * row scans it to add a name to the notice's CUIT.
     */
    private Despachante despachantes[];
    private GrillaAdapter grillaAdapter;
    private EditText txtCuitDespachante;
    private DateEditText dateDesde;
    private DateEditText dateHasta;
    private ProgressBar progressBar;
    private LinearLayout mainLayout;
    private FloatingActionButton fabRefresh;
    /**
     * Kept from onCreate because restoring happens later, inside onStart's asynchronous callback.
     * That callback sets it to null after the first restore.
     */
    private Bundle savedInstanceState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.savedInstanceState = savedInstanceState;

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Avisos de carga");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(null);

        dateDesde = findViewById(R.id.dateDesdeMain);
        dateHasta = findViewById(R.id.dateHastaMain);
        RecyclerView grilla = findViewById(R.id.grillaHistorico);
        grilla.setLayoutManager(new LinearLayoutManager(this));
        grilla.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        grillaAdapter = new GrillaAdapter();
        grilla.setAdapter(grillaAdapter);
        progressBar = findViewById(R.id.progressBarMain);
        mainLayout = findViewById(R.id.mainLayout);
        txtCuitDespachante = findViewById(R.id.txtCuitDespachanteMain);

        // The root's size is only known after layout, so orientation is chosen in a global layout
        // listener rather than directly in onCreate.
        final View vistaRaiz = getWindow().getDecorView().getRootView();
        vistaRaiz.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the choice is made on the first layout pass only.
                        // Example: 1080 wide by 1920 high gives VERTICAL; 1920 by 1080, or equal
                        // sides, gives HORIZONTAL.
                        vistaRaiz.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int anchuraRaiz = vistaRaiz.getWidth();
                        int alturaRaiz = vistaRaiz.getHeight();
                        if (anchuraRaiz < alturaRaiz)
                            mainLayout.setOrientation(LinearLayout.VERTICAL);
                        else
                            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
                        mainLayout.invalidate();
                    }
                });

        Button btnCargarGrilla = findViewById(R.id.btnCargarGrillaMain);
        btnCargarGrilla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filters go to AppSingleton so that onStart can put them back into the fields
                // when a new instance of this screen starts.
                AppSingleton.getInstance().setCuitImportadorGrilla(txtCuitDespachante.getText().toString());
                AppSingleton.getInstance().setFechaDesdeGrilla(dateDesde.getFecha());
                AppSingleton.getInstance().setFechaHastaGrilla(dateHasta.getFecha());


                cargarGrilla();
            }
        });

        final MainActivity activity = this;
        FloatingActionButton fabCrearAviso = findViewById(R.id.fabCrearAviso);
        fabCrearAviso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, CrearAvisoActivity.class));
                // Finishing takes this screen off the back stack. A later instance gets its
                // filters back from AppSingleton, not from this one.
                finish();
            }
        });

        fabRefresh = findViewById(R.id.fabRefresh);
        fabRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cargarGrilla();
            }
        });

        ImageButton btnSeleccionarDespachante = findViewById(R.id.btnSeleccionarDespachanteMain);
        btnSeleccionarDespachante.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current despachantes array. The chosen CUIT comes back through
                // onDespachanteSeleccionado, which only fills the text field and does not reload.
                SelectDespachanteFragment.Mostrar(activity, despachantes);
            }
        });

        FloatingActionButton fabDepositos = findViewById(R.id.fabDepositos);
        fabDepositos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, DepositosActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the layout stays hidden until the dispatcher list has arrived
        // again.
        progressBar.setVisibility(ProgressBar.VISIBLE);
        mainLayout.setVisibility(LinearLayout.GONE);

        ListenableFuture<Map<String, String>> futureDespachantes = getFutureDespachantes();
        // With directExecutor the callback runs on whichever thread completes the future, with no
        // switch of thread in between.
        Futures.addCallback(futureDespachantes, new FutureCallback<Map<String, String>>() {
            @Override
            public void onSuccess(@NullableDecl Map<String, String> result) {
                progressBar.setVisibility(ProgressBar.GONE);
                mainLayout.setVisibility(LinearLayout.VISIBLE);

                // Assigned before cargarGrilla or submitList below, because binding a row reads
                // this array.
                despachantes = Despachante.mapToArray(result);
                txtCuitDespachante.setText(AppSingleton.getInstance().getCuitImportadorGrilla());
                dateDesde.setFecha(AppSingleton.getInstance().getFechaDesdeGrilla());
                dateHasta.setFecha(AppSingleton.getInstance().getFechaHastaGrilla());

                Intent intent = getIntent();
                Bundle bundle = intent.getExtras();

                // Any extras take precedence. An intent with extras skips the saved-list restore
                // even when CARGAR_GRILLA_EXTRA is false or absent.
                if (bundle != null) {
                    boolean cargarGrillaAhora = bundle.getBoolean(CARGAR_GRILLA_EXTRA, false);

                    if (cargarGrillaAhora)
                        cargarGrilla();
                } else if (savedInstanceState != null) {
                    // The key is missing when the adapter held no list at save time, and then
                    // nothing is submitted.
                    String json = savedInstanceState.getString(CLAVE_LISTA_GRILLA);
                    if (json != null) {
                        Gson gson = new Gson();
                        // A TypeToken carries the element type, which a plain List.class would
                        // lose to erasure, so Gson can build AvisoCarga objects.
                        List<AvisoCarga> avisos = gson.fromJson(json, new TypeToken<List<AvisoCarga>>(){}.getType());
                        grillaAdapter.submitList(avisos);
                    }
                    // Restored once: a later onStart keeps the list the user has loaded since.
                    savedInstanceState = null;
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is the last list passed to submitList, or null before any. In the null case no key
        // is written.
        List<AvisoCarga> avisos = grillaAdapter.getList();
        if (avisos != null) {
            Gson gson = new Gson();
            // Serialized with the same TypeToken that onStart uses to read it back.
            String json = gson.toJson(avisos, new TypeToken<List<AvisoCarga>>(){}.getType());
            outState.putString(CLAVE_LISTA_GRILLA, json);
        }
    }

    /**
     * Hides the layout and the refresh button while the request runs. Both success and failure
     * show them again, so they never stay hidden once the future completes.
     */
    private void cargarGrilla() {
        progressBar.setVisibility(ProgressBar.VISIBLE);
        mainLayout.setVisibility(LinearLayout.GONE);
        fabRefresh.hide();

        String cuitDespachante = txtCuitDespachante.getText().toString();
        final MainActivity activity = this;
        // Reads the CUIT from the field, not from AppSingleton. A refresh therefore uses edits the
        // user has not yet confirmed with the load button.
        ListenableFuture<List<AvisoCarga>> future = getRequestManager().getAvisosCarga(cuitDespachante, dateDesde.getFecha(), dateHasta.getFecha());
        Futures.addCallback(future, new FutureCallback<List<AvisoCarga>>() {
            @Override
            public void onSuccess(@NullableDecl List<AvisoCarga> result) {
                progressBar.setVisibility(ProgressBar.GONE);
                mainLayout.setVisibility(LinearLayout.VISIBLE);
                fabRefresh.show();

                // A null result clears the list, as ListAdapter.submitList(null) does.
                grillaAdapter.submitList(result);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "Error al cargar la grilla", t);
                // On failure the current list is left in place and only the dialog reports the
                // error.
                MessageBox.ShowOK(activity, "Hubo un error al cargar la grilla");
                progressBar.setVisibility(ProgressBar.GONE);
                mainLayout.setVisibility(LinearLayout.VISIBLE);
                fabRefresh.show();
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens the creation screen with the notice's dispatch number as an extra, then finishes this
     * screen just as the create button does.
     */
    private void editarAvisoCarga(String nroDespacho) {
        Intent intent = new Intent(this, CrearAvisoActivity.class);
        intent.putExtra(CrearAvisoActivity.NRO_DESPACHO_EXTRA, nroDespacho);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDespachanteSeleccionado(String cuitDespachante) {
        txtCuitDespachante.setText(cuitDespachante);
    }

    /**
     * ListAdapter diffs each submitted list on a background thread using AvisoCarga.DIFF_CALLBACK.
     * The override keeps the submitted reference so the activity can save it.
     */
    private class GrillaAdapter extends ListAdapter<AvisoCarga, GrillaAdapter.Holder> {

        private List<AvisoCarga> avisoCargas;

        public GrillaAdapter() {
            super(AvisoCarga.DIFF_CALLBACK);
        }

        @Override
        public void submitList(@Nullable List<AvisoCarga> list) {
            super.submitList(list);
            // Stores the same reference that was submitted, so getList returns exactly what the
            // adapter was given, including null.
            avisoCargas = list;
        }

        public List<AvisoCarga> getList() {
            return avisoCargas;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            GridLayout layout = (GridLayout) LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.aviso_carga_layout, viewGroup, false);
            return new Holder(layout);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int i) {
            holder.bindTo(getItem(i));
        }

        private class Holder extends RecyclerView.ViewHolder {

            private GridLayout layout;
            private String nroDespacho;
            /**
             * Short date with medium time, in the device's default locale, used for both the
             * creation date and the granted date.
             */
            private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

            public Holder(GridLayout layout) {
                super(layout);

                this.layout = layout;
                Button boton = layout.findViewById(R.id.btnEditarAvisoCarga);

                // The listener is created once per holder and reads nroDespacho at click time.
                // After the holder is rebound to another row, a click edits that new row.
                boton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editarAvisoCarga(nroDespacho);
                    }
                });
            }

            public void bindTo(AvisoCarga aviso) {
                // Set first so the button wired in the constructor targets the notice now shown.
                nroDespacho = aviso.getNroDespacho();
                // The state drives the background, the extra fields and the edit button. Each
                // branch below sets both the shown and the hidden views, because a recycled holder
                // still carries the previous row's settings.
                AvisoCarga.Estado estado = aviso.getEstado();

                // Si el aviso dio error o fue rechazado, notificamos al usuario cambiando el color
                // de fondo de la fila
                if (estado == AvisoCarga.Estado.Error || estado == AvisoCarga.Estado.Rechazado)
                    layout.setBackgroundColor(ContextCompat.getColor(layout.getContext(), R.color.filaError));
                else
                    layout.setBackgroundColor(Color.TRANSPARENT);

                TextView txtDespacho = layout.findViewById(R.id.txtFilaNroDespacho);
                txtDespacho.setText(aviso.getNroDespacho());

                // Starts from the CUIT and appends the first matching name. Example: CUIT
                // 20111111112 with a dispatcher named X gives "20111111112 - X"; with no match
                // only the CUIT is shown.
                String nombreDespachante = aviso.getCuitDespachante();
                for (Despachante despachante : despachantes) {
                    if (despachante.getCuit().equals(aviso.getCuitDespachante())) {
                        nombreDespachante = nombreDespachante + " - " + despachante.getNombre();
                        break;
                    }
                }
                TextView txtDespachante = layout.findViewById(R.id.txtFilaDespachante);
                txtDespachante.setText(nombreDespachante);

                TextView txtFechaCreacion = layout.findViewById(R.id.txtFilaFechaCreacion);
                txtFechaCreacion.setText(dateFormat.format(aviso.getFechaCreacion()));

                TextView txtEstado = layout.findViewById(R.id.txtFilaEstado);
                // The Aceptado state is labelled "Otorgado" for the user.
                switch (aviso.getEstado()) {
                    case Pendiente:
                        txtEstado.setText("Pendiente");
                        break;
                    case Rechazado:
                        txtEstado.setText("Rechazado");
                        break;
                    case Aceptado:
                        txtEstado.setText("Otorgado");
                        break;
                    case Error:
                        txtEstado.setText("Error");
                        break;
                }

                TextView lblError = layout.findViewById(R.id.lblFilaError);
                TextView txtError = layout.findViewById(R.id.txtFilaError);
                TextView lblIdAviso = layout.findViewById(R.id.lblIdAviso);
                TextView txtIdAviso = layout.findViewById(R.id.txtIdAviso);
                TextView lblAvisoOtorgado = layout.findViewById(R.id.lblFilaFechaAvisoOtorgado);
                TextView txtAvisoOtorgado = layout.findViewById(R.id.txtFilaFechaAvisoOtorgado);

                // Pendiente hides all extra fields. Aceptado shows the notice id and granted date.
                // Error and Rechazado fall to the last branch and show the error text.
                if (estado == AvisoCarga.Estado.Pendiente) {
                    lblError.setVisibility(TextView.GONE);
                    txtError.setVisibility(TextView.GONE);
                    lblIdAviso.setVisibility(TextView.GONE);
                    txtIdAviso.setVisibility(TextView.GONE);
                    lblAvisoOtorgado.setVisibility(TextView.GONE);
                    txtAvisoOtorgado.setVisibility(TextView.GONE);
                } else if (estado == AvisoCarga.Estado.Aceptado) {
                    lblError.setVisibility(TextView.GONE);
                    txtError.setVisibility(TextView.GONE);
                    txtIdAviso.setText(aviso.getIdAviso());
                    lblIdAviso.setVisibility(TextView.VISIBLE);
                    txtIdAviso.setVisibility(TextView.VISIBLE);
                    Date fechaAvisoOtorgado = aviso.getFechaAvisoOtorgado();
                    // A missing granted date clears the text, so a recycled row never shows
                    // another notice's date.
                    if (fechaAvisoOtorgado != null)
                        txtAvisoOtorgado.setText(dateFormat.format(fechaAvisoOtorgado));
                    else
                        txtAvisoOtorgado.setText("");
                    lblAvisoOtorgado.setVisibility(TextView.VISIBLE);
                    txtAvisoOtorgado.setVisibility(TextView.VISIBLE);
                } else {
                    lblIdAviso.setVisibility(TextView.GONE);
                    txtIdAviso.setVisibility(TextView.GONE);
                    lblAvisoOtorgado.setVisibility(TextView.GONE);
                    txtAvisoOtorgado.setVisibility(TextView.GONE);
                    txtError.setText(aviso.getError());
                    lblError.setVisibility(TextView.VISIBLE);
                    txtError.setVisibility(TextView.VISIBLE);
                }

                // Same test as the background colour: only Error and Rechazado notices can be
                // edited, and every other state hides the button.
                Button boton = layout.findViewById(R.id.btnEditarAvisoCarga);
                if (estado == AvisoCarga.Estado.Error || estado == AvisoCarga.Estado.Rechazado)
                    boton.setVisibility(Button.VISIBLE);
                else
                    boton.setVisibility(Button.GONE);
            }
        }
    }
}
