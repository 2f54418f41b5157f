/*
 * Shows a single-choice dialog of dispatchers and reports only the CUIT of the chosen one to the
 * host activity. Mostrar refuses an empty array with a message, and otherwise serializes the array
 * to JSON in the fragment arguments. onCreate rebuilds the array from that JSON, onAttach binds
 * the host as Listener, and onCreateDialog lists the entries and forwards the tapped one.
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

public class SelectDespachanteFragment extends DialogFragment {
    /**
     * Argument key shared by Mostrar, which writes the JSON, and onCreate, which reads it.
     */
    public final static String DESPACHANTES_EXTRA = "Despachantes";

    private Despachante[] despachantes;
    private Listener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null) {
            String despachantesJson = bundle.getString(DESPACHANTES_EXTRA);
            Gson gson = new Gson();
            // Read back as the same array type it was written as, keeping entry order for the
            // click index.
            despachantes = gson.fromJson(despachantesJson, new TypeToken<Despachante[]>(){}.getType());
        }
    }

    /**
     * The type bound forces callers to pass a host that owns a support fragment manager and
     * implements Listener, which the cast in onAttach depends on.
     */
    public static<T extends FragmentActivity & Listener> void Mostrar(T activity, Despachante[] despachantes) {
        // An empty array shows a message and no dialog is created.
        if(despachantes.length == 0) {
            MessageBox.ShowOK(activity, "El usuario actual no tiene ningun despachante asociado");
            return;
        }

        SelectDespachanteFragment dialog = new SelectDespachanteFragment();
        Bundle extraBundle = new Bundle();

        Gson gson = new Gson();
        String despachantesJson = gson.toJson(despachantes, new TypeToken<Despachante[]>(){}.getType());
        extraBundle.putString(DESPACHANTES_EXTRA, despachantesJson);

        dialog.setArguments(extraBundle);
        dialog.show(activity.getSupportFragmentManager(), "SelectDespachanteFragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast with a descriptive message when the host does not implement Listener.
            listener = (Listener)context;
        }
        catch(ClassCastException exception) {
            throw new ClassCastException(context.toString() + " debe implementar SelectDespachanteFragment.Listener");
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Each row shows the Despachante's toString.
        ArrayAdapter<Despachante> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1,
                despachantes);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Seleccione un despachante")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position, matching the array index because the
                        // adapter wraps this same array; only the CUIT is passed on.
                        listener.onDespachanteSeleccionado(despachantes[which].getCuit());
                    }
                });

        return builder.create();
    }

    public interface Listener {
        void onDespachanteSeleccionado(String cuit);
    }
}
