/*
 * Modal dialogs over an activity: a message with OK, a yes/no question, and a question that asks
 * for a text. None of them can be dismissed without an answer, and each answer runs the action
 * the caller gave for it, if any.
 */
package alpha2000.com.avisocarga;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.util.Consumer;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

/**
 * Static helpers only; each builds and shows its dialog in one call and returns without waiting
 * for the answer, which arrives later through the button listeners.
 */
public class MessageBox {

    /**
     * The OK button gets a null action, so pressing it only closes the dialog.
     */
    public static void ShowOK(Context context, String message) {
        ShowOK(context, message, null);
    }

    /**
     * setCancelable(false) means the back key and a touch outside do nothing, so OK is the only
     * way out; onOk may be null.
     */
    public static void ShowOK(Context context, String message, Runnable onOk) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Aceptar", ejecutar(onOk))
                .show();
    }

    /**
     * With no action for No, that button only closes the dialog.
     */
    public static void ShowYesNo(Context context, String message, Runnable onYes) {
        ShowYesNo(context, message, onYes, null);
    }

    public static void ShowYesNo(Context context, String message, Runnable onYes, Runnable onNo) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Sí", ejecutar(onYes))
                .setNegativeButton("No", ejecutar(onNo))
                .show();
    }

    /**
     * Unlike the other helpers, onOk must not be null, because its listener calls it directly; it
     * receives the text exactly as typed, untrimmed and possibly empty, while onCancel may be
     * null.
     */
    public static void ShowInputBox(AppCompatActivity activity, String message, final Consumer<String> onOk, Runnable onCancel) {
        // The field is read when Aceptar is pressed, not when the dialog is built, so it holds
        // whatever the user typed.
        final EditText txtRespuesta = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(txtRespuesta)
                .setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOk.accept(txtRespuesta.getText().toString());
                    }
                })
                .setNegativeButton("Cancelar", ejecutar(onCancel))
                .show();
    }

    /**
     * Wraps an optional action so every button can be given one; a null action gives a button that
     * only closes the dialog.
     */
    private static DialogInterface.OnClickListener ejecutar(final Runnable accion) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (accion != null) {
                    accion.run();
                }
            }
        };
    }
}
