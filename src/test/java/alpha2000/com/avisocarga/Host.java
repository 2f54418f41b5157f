package alpha2000.com.avisocarga;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.MoreExecutors;

import net.openid.appauth.AuthState;
import net.openid.appauth.TokenResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: the system that starts the activities the app asks for, a
 * browser that opens the pages the app hands it and hands their redirect back, and the main looper
 * run until the answers from the stand-ins of stubs/ arrive.
 */
class Host {
    static final String BROWSER = "com.example.browser";
    private static final Map<Activity, ActivityController<?>> CONTROLADORES = new WeakHashMap<>();
    private static final SSLSocketFactory CONEXION = HttpsURLConnection.getDefaultSSLSocketFactory();

    /** A new process: a browser installed, and none of the app's singletons made yet. */
    static void nuevoProceso() throws Exception {
        // AppAuth's tasks run at once; their answers wait on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER;
        browser.signatures = new Signature[]{new Signature("00")};
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).installPackage(browser);
        ComponentName activity = new ComponentName(BROWSER, BROWSER + ".Browser");
        shadowOf(packageManager).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(packageManager).addIntentFilterForActivity(activity, filter);

        HttpsURLConnection.setDefaultSSLSocketFactory(CONEXION);
        AppSingleton.clear();
        for (Field estatico : new Field[]{AuthStateManager.class.getDeclaredField("instance"),
                DepositosManager.class.getDeclaredField("instance"), RequestQueueSingleton.class.getDeclaredField("instance"),
                AuthServiceConfigurationManager.class.getDeclaredField("authorizationServiceConfiguration")}) {
            estatico.setAccessible(true);
            if (estatico.get(null) instanceof RequestQueueSingleton) {
                ((RequestQueueSingleton) estatico.get(null)).getRequestQueue().stop();
            }
            estatico.set(null, null);
        }
    }

    /** From now on, until the next new process, no connection is trusted, as if the servers could not be reached. */
    static void sinConexion() throws Exception {
        SSLContext ninguno = SSLContext.getInstance("TLS");
        ninguno.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ninguno.getSocketFactory());
    }

    /** The provider no longer honours the user's access token, as when the session ended elsewhere. */
    static void revocarAccessToken() {
        AuthState estado = AuthStateManager.getInstance(RuntimeEnvironment.getApplication()).getCurrent();
        TokenResponse ultima = estado.getLastTokenResponse();
        estado.update(new TokenResponse.Builder(ultima.request).setTokenType("Bearer").setAccessToken("revocado")
                .setAccessTokenExpirationTime(ultima.accessTokenExpirationTime).setIdToken(ultima.idToken).build(), null);
    }

    /** Runs the main looper until the condition holds, while the network threads answer. */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        long limite = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condicion.getAsBoolean()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < limite);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts an activity for the intent, explicit or resolved through the manifest, as the system does. */
    static <T extends Activity> ActivityController<T> lanzar(Intent intent) throws Exception {
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        assertNotNull("ninguna actividad recibe " + intent, component);
        @SuppressWarnings("unchecked")
        Class<T> clase = (Class<T>) Class.forName(component.getClassName());
        ActivityController<T> controlador = Robolectric.buildActivity(clase, intent).setup();
        CONTROLADORES.put(controlador.get(), controlador);
        return controlador;
    }

    static ActivityController<?> controlador(Activity activity) {
        return CONTROLADORES.get(activity);
    }

    /** Starts the activity that the given one asked for last. */
    static <T extends Activity> T siguiente(Activity desde, Class<T> esperada) throws Exception {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        assertNotNull("no se inició ninguna actividad", intent);
        assertEquals(esperada.getName(), intent.getComponent().getClassName());
        return Host.<T>lanzar(intent).get();
    }

    static <T extends Activity> T lanzar(Class<T> clase) throws Exception {
        return Host.<T>lanzar(new Intent(RuntimeEnvironment.getApplication(), clase)).get();
    }

    /**
     * The browser: opens the page that the app handed it (with what the person types, for a form
     * that sends by GET), follows none of its redirects, and hands the app's redirect back.
     */
    static Activity navegar(Activity desde, String formulario) throws Exception {
        Intent pagina = shadowOf(desde).getNextStartedActivity();
        assertEquals(BROWSER, pagina.getPackage());
        HttpURLConnection conexion = (HttpURLConnection) new URL(pagina.getDataString() + formulario).openConnection();
        conexion.setInstanceFollowRedirects(false);
        assertEquals(302, conexion.getResponseCode());
        Uri redirect = Uri.parse(conexion.getHeaderField("Location"));
        return lanzar(new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE)).get();
    }

    /**
     * Signs in from the launcher through the browser, where the person names the user on the
     * provider's page; with no user, the app gets back a code that the provider never issued.
     */
    static LoginActivity autorizar(String usuario) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LoginActivity login = Host.<LoginActivity>lanzar(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        esperar(() -> true);
        login.findViewById(R.id.btnIniciarSesion).performClick();

        Intent autorizacion = shadowOf(login).getNextStartedActivityForResult().intent;
        ActivityController<Activity> gestion = lanzar(autorizacion);
        Activity receptor;
        if (usuario != null) {
            receptor = navegar(gestion.get(), "&usuario=" + usuario);
        } else {
            Uri pagina = shadowOf(gestion.get()).getNextStartedActivity().getData();
            receptor = lanzar(new Intent(Intent.ACTION_VIEW, Uri.parse("alpha2000.com.avisocarga://login?code=falso&state="
                    + pagina.getQueryParameter("state")))).get();
        }
        gestion.pause().stop().newIntent(shadowOf(receptor).getNextStartedActivity()).restart().start().resume();
        shadowOf(login).receiveResult(autorizacion, shadowOf(gestion.get()).getResultCode(), shadowOf(gestion.get()).getResultIntent());
        return login;
    }

    /** Signs the user in and returns the main screen once its despachantes arrived. */
    static MainActivity iniciarSesion(String usuario) throws Exception {
        LoginActivity login = autorizar(usuario);
        esperar(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = siguiente(login, MainActivity.class);
        esperar(() -> main.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
        return main;
    }

    /** The notice form, from the main screen's create button, once the despachantes are there. */
    static CrearAvisoActivity abrirCrearAviso(MainActivity main) throws Exception {
        main.findViewById(R.id.fabCrearAviso).performClick();
        CrearAvisoActivity crearAviso = siguiente(main, CrearAvisoActivity.class);
        esperar(() -> crearAviso.findViewById(R.id.layoutCrearAviso).getVisibility() == View.VISIBLE);
        return crearAviso;
    }

    /** The row that the grid shows for a position, as the grid itself makes and fills it. */
    @SuppressWarnings("unchecked")
    static View fila(RecyclerView grilla, int posicion) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = grilla.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grilla, adapter.getItemViewType(posicion));
        adapter.bindViewHolder(holder, posicion);
        return holder.itemView;
    }

    static String texto(Object pantalla, int id) {
        View vista = pantalla instanceof Activity ? ((Activity) pantalla).findViewById(id) : ((View) pantalla).findViewById(id);
        return ((TextView) vista).getText().toString();
    }

    /** The message of the dialog on screen, once it is there. */
    static String mensaje() throws InterruptedException {
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    /** Answers the dialog on screen with its positive button (Aceptar, Sí). */
    static void aceptar() throws InterruptedException {
        pulsar(DialogInterface.BUTTON_POSITIVE);
    }

    static void pulsar(int boton) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        esperar(() -> true);
    }
}
