package ixvilor.movil.simtrampeo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorSimtrampeo;

/** Lo que las pruebas y el inicio dan al teléfono: IMEI, servidor, posición. */
public class Ayuda
{
	public static final String IMEI = "356938035643809";

	public static Context contexto()
	{
		return RuntimeEnvironment.getApplication();
	}

	public static void darIMEI()
	{
		TelephonyManager tm = (TelephonyManager) contexto().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(IMEI);
	}

	// Arranca el servidor de reemplazo y apunta el proxy a él
	public static ServidorSimtrampeo iniciarServidor() throws IOException
	{
		ServidorSimtrampeo s = new ServidorSimtrampeo(0, Paths.get("stubs/trampas.csv"));
		usarProxy(s.getPuerto());
		return s;
	}

	public static void usarProxy(int puerto)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(puerto));
	}

	public static void posicion(double lat, double lon, float precision)
	{
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(precision);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(loc);
		esperar();
	}

	public static void esperar()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String ultimoMensaje()
	{
		return ShadowToast.getTextOfLatestToast();
	}
}
