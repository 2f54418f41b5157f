/*
 * Lists the stored Deposito records in a RecyclerView and lets the user add, edit or delete them.
 * The list is read from DepositosManager each time the screen resumes, so changes saved in
 * CrearEditarDepositoActivity appear on return. A deletion is saved through the manager, and then
 * the list is read back and resubmitted. Each row's edit and delete buttons call back into the
 * activity with the Deposito that row was last bound to. Leaving the screen always restarts
 * MainActivity with the CargarGrilla extra set and finishes this activity.
 */
package alpha2000.com.avisocarga;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.recyclerview.extensions.ListAdapter;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;

public class DepositosActivity extends AuthActivity {
    private GrillaAdapter grillaAdapter;
    private TextView txtNoHayDepositos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_depositos);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Depositos");
        setSupportActionBar(toolbar);

        // The toolbar's navigation arrow leaves the screen through volver, the same path the back
        // button takes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                volver();
            }
        });

        txtNoHayDepositos = findViewById(R.id.txtNoHayDepositos);

        RecyclerView rv = findViewById(R.id.recyclerListDepositos);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        grillaAdapter = new GrillaAdapter();
        // Keeps the empty-list label in step with the adapter. ListAdapter reports its diffs as
        // range inserts and removes, so these two callbacks catch the list going to or from zero
        // items. For example, deleting the last deposit removes one item, getItemCount becomes 0,
        // and the label turns visible. Moves and changes don't alter the count, so they are not
        // watched.
        grillaAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver(){
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                checkEmpty();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                checkEmpty();
            }

            void checkEmpty(){
                txtNoHayDepositos.setVisibility(grillaAdapter.getItemCount() == 0 ?
                        View.VISIBLE : View.GONE);
            }
        });
        rv.setAdapter(grillaAdapter);

        FloatingActionButton fab = findViewById(R.id.fabCrearDeposito);
        fab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                crearDeposito();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list loads here rather than in onCreate so that a deposit saved in the create/edit
        // screen shows up when the user comes back. submitList compares the new list with the
        // current one using Deposito.DIFF_CALLBACK.
        grillaAdapter.submitList(DepositosManager.getInstance(this).getDepositos());
    }

    private void crearDeposito(){
        startActivity(new Intent(this, CrearEditarDepositoActivity.class));
    }

    /**
     * The deposit travels to the edit screen as a Gson JSON string under the "Deposito" extra.
     * Creating a deposit opens the same activity without that extra.
     */
    private void editarDeposito(Deposito deposito){
        Intent intent = new Intent(this, CrearEditarDepositoActivity.class);
        Gson gson = new Gson();
        String depositoJson = gson.toJson(deposito, Deposito.class);
        intent.putExtra(CrearEditarDepositoActivity.DEPOSITO_EXTRA_TAG, depositoJson);

        startActivity(intent);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        volver();
    }

    /**
     * Asks for confirmation first, and deletes by name only on yes. After a successful delete the
     * list is read back from storage and resubmitted. A false result means the write failed: the
     * user sees an error and the list stays as it was.
     */
    private void eliminarDeposito(final Deposito deposito){
        final DepositosManager depositosManager = DepositosManager.getInstance(this);
        final DepositosActivity activity = this;
        MessageBox.ShowYesNo(this, "¿Está seguro que desea eliminar el deposito " + deposito.getNombre() + "?", new Runnable() {
            @Override
            public void run() {
                if (depositosManager.deleteDeposito(deposito.getNombre()))
                    grillaAdapter.submitList(DepositosManager.getInstance(activity).getDepositos());
                else
                    MessageBox.ShowOK(activity, "Hubo un error al guardar los cambios");
            }
        });
    }

    /**
     * Opens MainActivity with CargarGrilla set to true and finishes this activity, so it is not
     * kept on the back stack.
     */
    private void volver(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.CARGAR_GRILLA_EXTRA, true);
        startActivity(intent);
        finish();
    }

    /**
     * ListAdapter computes list differences with Deposito.DIFF_CALLBACK, so a new list updates
     * only the rows that changed.
     */
    private class GrillaAdapter extends ListAdapter<Deposito, GrillaAdapter.Holder> {

        public GrillaAdapter() {
            super(Deposito.DIFF_CALLBACK);
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            ConstraintLayout layout =
                    (ConstraintLayout) LayoutInflater.from(
                            viewGroup.getContext()).inflate(R.layout.deposito_layout,
                            viewGroup,
                            false);
            return new Holder(layout);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int i) {
            holder.bindTo(getItem(i));
        }

        /**
         * Click listeners are attached once per holder, in the constructor. They read the deposito
         * field at click time, so a recycled row always acts on whatever deposit bindTo last
         * stored.
         */
        private class Holder extends RecyclerView.ViewHolder{
            private ConstraintLayout layout;
            private Deposito deposito;

            public Holder(final ConstraintLayout layout) {
                super(layout);
                this.layout = layout;
                ImageButton btnEditar = layout.findViewById(R.id.btnEditarFilaDeposito);
                btnEditar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DepositosActivity.this.editarDeposito(deposito);
                    }
                });

                ImageButton btnEliminar = layout.findViewById(R.id.btnBorrarFilaDeposito);
                btnEliminar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DepositosActivity.this.eliminarDeposito(deposito);
                    }
                });
            }

            /**
             * Storing the Deposito here is what lets the row's buttons reach the right record
             * after the holder is reused.
             */
            public void bindTo(Deposito deposito){
                this.deposito = deposito;
                TextView txtNombreDeposito = layout.findViewById(R.id.txtFilaDeposito);
                txtNombreDeposito.setText(deposito.getNombre());
            }
        }
    }
}
