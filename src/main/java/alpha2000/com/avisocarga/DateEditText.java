/*
 * EditText that holds a Calendar and shows it in the default locale's short style, opening a date
 * picker on tap instead of the keyboard. With preguntarHora set, either from the XML attribute or
 * through the setter, a time picker follows the date picker and the text includes the time.
 * Otherwise hour, minute and second are reset to zero. Picked values come back through setFecha,
 * which stores the Calendar and rewrites the text.
 */
package alpha2000.com.avisocarga;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateEditText extends AppCompatEditText {

    /**
     * The same Calendar object passed to setFecha, not a copy, and getFecha hands it out, so
     * callers share it. It is null until it is set, but a tap fills it with the current moment
     * even if the dialog is then cancelled.
     */
    private Calendar fecha;
    private boolean preguntarHora;
    private FragmentActivity activity;

    /**
     * An instance created in code reads no attributes, so preguntarHora stays false until
     * setPreguntarHora is called.
     */
    public DateEditText(Context ctx) {
        super(ctx);
        this.init(ctx);
    }

    public DateEditText(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.init(ctx,attrs);
    }

    public DateEditText(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        this.init(ctx,attrs);
    }

    public Calendar getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);
        setFecha(calendar);
    }

    /**
     * Affects only later formatting and taps. Text already shown keeps its old format until
     * setFecha runs again, so this should be called before setFecha.
     */
    public void setPreguntarHora(boolean valor) {
        this.preguntarHora = valor;
    }
    public void setFecha(Calendar fecha) {
        this.fecha = fecha;
        DateFormat format;
        if (preguntarHora){
            format = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
        }else {
            format = DateFormat.getDateInstance(DateFormat.SHORT);
        }
        this.setText(format.format(fecha.getTime()));
    }

    /**
     * Reads the preguntarHora attribute, false by default, before the shared setup. The TypedArray
     * is recycled once the value has been read.
     */
    private void init(Context ctx,AttributeSet attrs){
        TypedArray a = ctx.obtainStyledAttributes(attrs,R.styleable.DateEditText);
        boolean preguntarHora = a.getBoolean(
                R.styleable.DateEditText_preguntarHora,
                false
        );
        this.setPreguntarHora(preguntarHora);
        a.recycle();
        this.init(ctx);
    }

    private void init(Context ctx){
        // Not focusable, so a tap fires the click listener and opens the picker instead of a
        // keyboard.
        this.setFocusable(false);

        // The context must be a FragmentActivity, or this cast throws ClassCastException. The
        // dialogs use it as their host.
        this.activity = (FragmentActivity)ctx;
        final DateEditText dte = this;

        this.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fecha == null){
                        fecha = Calendar.getInstance();
                    }
                    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int año, int mes, int dia) {
                            final Calendar nuevaFecha = Calendar.getInstance();
                            // The month arrives zero-based from the picker, as Calendar expects;
                            // picking 5 March gives mes 2. nuevaFecha starts at the current
                            // moment, so its time fields are set explicitly below.
                            nuevaFecha.set(año, mes, dia);
                            if (preguntarHora) {
                                TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int hora, int minuto) {
                                        nuevaFecha.set(Calendar.HOUR_OF_DAY, hora);
                                        nuevaFecha.set(Calendar.MINUTE, minuto);
                                        nuevaFecha.set(Calendar.SECOND, 0);
                                        dte.setFecha(nuevaFecha);
                                    }
                                };
                                // The time dialog opens at the stored hour and minute, in 24-hour
                                // mode.
                                new TimePickerDialog(
                                        activity,
                                        listener,
                                        fecha.get(Calendar.HOUR_OF_DAY),
                                        fecha.get(Calendar.MINUTE),
                                        true
                                ).show();
                            } else {
                                nuevaFecha.set(Calendar.HOUR_OF_DAY, 0);
                                nuevaFecha.set(Calendar.MINUTE, 0);
                                nuevaFecha.set(Calendar.SECOND, 0);
                                dte.setFecha(nuevaFecha);
                            }
                        }
                    };
                    new DatePickerDialog(
                            activity,
                            listener,
                            fecha.get(Calendar.YEAR),
                            fecha.get(Calendar.MONTH),
                            fecha.get(Calendar.DAY_OF_MONTH)
                    ).show();
                }
            }
        );
    }
}
