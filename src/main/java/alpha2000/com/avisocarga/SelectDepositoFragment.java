/*
 * Shows a single-choice dialog of deposits and reports the picked one to the host activity.
 * Mostrar loads the list, stops with a message when it is empty, and otherwise stores it as JSON
 * in the fragment arguments. onCreate turns that JSON back into an array, onAttach binds the host
 * as Listener, and onCreateDialog lists the array and forwards the tapped entry.
 */
package alpha2000.com.avisocarga;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class SelectDepositoFragment extends DialogFragment {
    /**
     * Argument key under which Mostrar stores the JSON list and onCreate reads it back.
     */
    public final static String DEPOSITOS_EXTRA = "Depositos";

    private Deposito[] depositos;
    private Listener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null) {
            String depositosJson = bundle.getString(DEPOSITOS_EXTRA);
            Gson gson = new Gson();
            // Written as a List but read back as an array; both are JSON arrays, so entry order is
            // kept.
            depositos = gson.fromJson(depositosJson, new TypeToken<Deposito[]>(){}.getType());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement Listener; a host that does not fails here with a clearer
            // message instead of on the first click.
            listener = (Listener)context;
        }
        catch(ClassCastException exception) {
            throw new ClassCastException(context.toString() + " debe implementar SelectDepositoFragment.Listener");
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // ArrayAdapter shows each Deposito by its toString.
        ArrayAdapter<Deposito> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1,
                depositos);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Seleccione un deposito")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position, equal to the array index because the
                        // adapter wraps this same array.
                        listener.onDepositoSeleccionado(depositos[which]);
                    }
                });

        return builder.create();
    }

    /**
     * The type bound makes the compiler require a host that both has a support fragment manager
     * and implements Listener, so the cast in onAttach succeeds for every caller of this method.
     */
    public static<T extends FragmentActivity & Listener> void Mostrar(T activity) {
        List<Deposito> depositosList = DepositosManager.getInstance(activity).getDepositos();
        if(depositosList.size() == 0) {
            MessageBox.ShowOK(activity, "No hay depositos");
            return;
        }

        SelectDepositoFragment dialog = new SelectDepositoFragment();
        Bundle extraBundle = new Bundle();
        Gson gson = new Gson();
        String depositosJson = gson.toJson(depositosList, new TypeToken<List<Deposito>>(){}.getType());
        extraBundle.putString(DEPOSITOS_EXTRA, depositosJson);
        dialog.setArguments(extraBundle);
        dialog.show(activity.getSupportFragmentManager(), "SelectDepositoFragment");
    }

    public interface Listener {
        void onDepositoSeleccionado(Deposito deposito);
    }
}
