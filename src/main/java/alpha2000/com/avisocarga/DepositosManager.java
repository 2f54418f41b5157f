/*
 * Keeps the Deposito records as one Gson JSON array in a private SharedPreferences file, behind a
 * process-wide singleton. Every change reads the whole list, edits it in memory and writes it all
 * back with commit. The boolean results report whether that write succeeded. Deposits are told
 * apart by their name.
 */
package alpha2000.com.avisocarga;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class DepositosManager {

    private static DepositosManager instance;

    private static final String TAG = "DepositosManager";

    private static final String STORE_NAME = "Depositos";
    private static final String KEY_DEPOSITOS = "Depositos";

    private final SharedPreferences sharedPreferences;
    private final Gson gson;
    private final TypeToken<List<Deposito>> typeToken = new TypeToken<List<Deposito>>(){};

    private DepositosManager(Context context){
        sharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The application
     * context is kept, so the singleton holds no activity.
     */
    public static synchronized DepositosManager getInstance(Context context){
        if (instance == null){
            instance = new DepositosManager(context.getApplicationContext());
        }

        return instance;
    }

    public List<Deposito> getDepositos(){
        // Before anything has been saved the stored string is null, Gson gives null for it, and an
        // empty mutable list is returned instead.
        String respuesta = sharedPreferences.getString(KEY_DEPOSITOS, null);
        List<Deposito> depositos = gson.fromJson(respuesta, typeToken.getType());

        if (depositos == null)
            return new ArrayList<>();

        return depositos;
    }

    /**
     * Adds or replaces by name: an existing deposit with the same name is removed and the new one
     * appended. A replaced deposit therefore moves to the end of the list.
     */
    public boolean addDeposito(Deposito deposito){
        List<Deposito> depositos = getDepositos();
        Deposito depositoARemplazar = null;
        for (Deposito d : depositos)
            if (d.getNombre().equals(deposito.getNombre())){
                depositoARemplazar = d;
                break;
            }

        if (depositoARemplazar == null){
            depositos.add(deposito);
        } else {
            depositos.remove(depositoARemplazar);
            depositos.add(deposito);
        }

        return saveDepositos(depositos);
    }

    public boolean deleteDeposito(String nombreABorrar){
        List<Deposito> depositos = getDepositos();
        Deposito depositoABorrar = null;
        for (Deposito d : depositos)
            if (d.getNombre().equals(nombreABorrar)){
                depositoABorrar = d;
                break;
            }

        // An unknown name counts as success, and nothing is written.
        if (depositoABorrar == null){
            return true;
        }

        depositos.remove(depositoABorrar);
        return saveDepositos(depositos);
    }

    private boolean saveDepositos(List<Deposito> depositos){
        String json = gson.toJson(depositos, typeToken.getType());

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_DEPOSITOS, json);
        // commit writes synchronously and returns whether it succeeded; the screens use that
        // result to decide whether to show an error.
        return editor.commit();
    }

}
