/*
 * Base class for the Robolectric tests and the static helpers they share. Before each test,
 * preparar gives the shadow TelephonyManager a fixed device id, starts a ServidorSimtrampeo loaded
 * from stubs/trampas.csv and routes HTTPS to it, and resets the last position stored in Constants;
 * terminar stops that server afterwards. The helpers open screens, feed GPS fixes, read values
 * from the app's database and return the latest Toast text, and abrir and posicion drain the main
 * looper so posted work has run before the test asserts.
 */
package ixvilor.movil.simtrampeo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorSimtrampeo;

/**
 * Lo que las pruebas y el inicio dan al teléfono: IMEI, servidor de reemplazo, posición; y la base
 * de las pruebas, que arranca el servidor antes de cada una.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Ayuda
{
	public static final String IMEI = "356938035643809";
	/**
	 * Computed once when the class loads; tests compare it with the dates the app stores for
	 * today.
	 */
	public static final String HOY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	protected ServidorSimtrampeo servidor;

	@Before
	public void preparar() throws IOException
	{
		darIMEI();
		servidor = iniciarServidor();
		// Constants fields are static and outlive a test, so a fix from an earlier test would
		// otherwise carry over.
		Constants.lastLatitud = Constants.lastLongitud = Constants.lastAccuracy = -9999.0;
	}

	@After
	public void terminar()
	{
		servidor.detener();
	}

	public static void cargarTrampas()
	{
		// Fills the trap catalog through the app's own updateTable, so the rows come from the
		// server's CSV.
		new FuncionesGenerales(contexto()).updateTable(Constants.cat_ubicaciones_name, true);
	}

	public static DBHelper db()
	{
		// A new helper on every call, with the same name and version the app uses.
		return new DBHelper(contexto(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
	}

	// Primer valor de la consulta, como texto
	public static String valor(String qry)
	{
		Cursor c = db().getCursorFromQuery(qry);
		// Null when the query returns no rows.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	// Registro guardado en el teléfono, como lo dejan las pantallas
	public static long insertarRegistro(int trampa, String fecha, int status, String imei)
	{
		// Fixed coordinates 24.8 and -107.4, fechaHora at 10:00:00 of the given date, and captura
		// as trampa % 7, e.g. trap 101 gives 3.
		List<NameValuePair> campos = new ArrayList<NameValuePair>();
		campos.add(new BasicNameValuePair("imei", imei));
		campos.add(new BasicNameValuePair("fecha", fecha));
		campos.add(new BasicNameValuePair("fechaHora", fecha + " 10:00:00"));
		campos.add(new BasicNameValuePair("fecha_instalacion", fecha));
		campos.add(new BasicNameValuePair("status", String.valueOf(status)));
		campos.add(new BasicNameValuePair("trampa_id", String.valueOf(trampa)));
		campos.add(new BasicNameValuePair("latitud", "24.8"));
		campos.add(new BasicNameValuePair("longitud", "-107.4"));
		campos.add(new BasicNameValuePair("captura", String.valueOf(trampa % 7)));
		return db().insertar(campos);
	}

	public static <T extends Activity> T abrir(Class<T> pantalla, Intent intent)
	{
		// setup() runs create, start and resume; esperar then runs what those steps posted to the
		// main looper.
		T act = Robolectric.buildActivity(pantalla, intent).setup().get();
		esperar();
		return act;
	}

	public static String str(int id)
	{
		return contexto().getString(id);
	}

	public static String texto(Activity act, int id)
	{
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	public static Context contexto()
	{
		return RuntimeEnvironment.getApplication();
	}

	public static void darIMEI()
	{
		TelephonyManager tm = (TelephonyManager) contexto().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(IMEI);
	}

	// Arranca el servidor de reemplazo
	public static ServidorSimtrampeo iniciarServidor() throws IOException
	{
		// Every call starts a new server from stubs/trampas.csv, a path relative to the working
		// directory.
		return usarServidor(new ServidorSimtrampeo(0, Paths.get("stubs/trampas.csv")));
	}

	// Apunta el proxy al servidor de reemplazo y confía en su certificado
	public static ServidorSimtrampeo usarServidor(ServidorSimtrampeo s)
	{
		// These system properties send every HTTPS connection in the JVM through the server as a
		// proxy, and the default socket factory uses the server's TLS context, so the app's URLs
		// reach it unchanged.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(s.getPuerto()));
		HttpsURLConnection.setDefaultSSLSocketFactory(s.getContextoTLS().getSocketFactory());
		return s;
	}

	public static void posicion(double lat, double lon, float precision)
	{
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(precision);
		loc.setTime(System.currentTimeMillis());
		// Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix
		// carries a current time.
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(loc);
		esperar();
	}

	public static void esperar()
	{
		// Runs every task already queued on the main looper, including Toasts that alert posts
		// from other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String ultimoMensaje()
	{
		return ShadowToast.getTextOfLatestToast();
	}
}
