/*
 * Robolectric tests of the seleccion screen, using helpers inherited from Ayuda. Each test opens
 * the screen and drives it with menu clicks, GPS fixes or scan results. It then checks the labels,
 * the trampas table, the last message and the Intent handed to registro, which some tests follow
 * into a registro screen. The catalogue is expected to hold five trap rows, four of them counted
 * as active.
 */
package ixvilor.movil.simtrampeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

public class SeleccionTest extends Ayuda
{
	private seleccion abrirSeleccion()
	{
		return abrir(seleccion.class, new Intent(contexto(), seleccion.class));
	}

	@Test
	public void abreConMensajeYCuentaDeTrampas()
	{
		seleccion act = abrirSeleccion();
		assertFalse(act.isFinishing());
		assertEquals(str(R.string.msg_esperando_lectura_QR2), texto(act, R.id.lblInfoTop));
		assertEquals("Trampas activas: 0", texto(act, R.id.lblUbicInfo));
	}

	@Test
	public void sinIMEISeCierra()
	{
		// A null device id is the only change, and seleccion is expected to finish during setup.
		shadowOf((android.telephony.TelephonyManager) contexto().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		assertTrue(Robolectric.buildActivity(seleccion.class).setup().get().isFinishing());
	}

	@Test
	public void unOyenteDeGPSSoloEnLaPantallaQueSeVe()
	{
		ShadowLocationManager gps = shadowOf((LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE));
		ActivityController<seleccion> sel = Robolectric.buildActivity(seleccion.class).setup();
		// A pause and resume must not add a listener: exactly one remains.
		sel.pause().resume();
		assertEquals(1, gps.getLocationUpdateListeners().size());
		sel.pause();
		// With seleccion paused, setting up registro keeps the count at one, and destroying
		// registro leaves none.
		ActivityController<registro> reg = Robolectric.buildActivity(registro.class, new Intent(contexto(), registro.class)).setup();
		assertEquals(1, gps.getLocationUpdateListeners().size());
		reg.pause().stop().destroy();
		assertEquals(0, gps.getLocationUpdateListeners().size());
	}

	@Test
	public void actualizarUbicacionesDescargaElCatalogo()
	{
		seleccion act = abrirSeleccion();
		// The catalogue is downloaded into trampas as five rows, the label counts four active
		// ones, and the message carries the row count, 5.
		shadowOf(act).clickMenuItem(R.id.optActualizarUbicaciones);
		assertEquals("Trampas activas: 4", texto(act, R.id.lblUbicInfo));
		assertEquals("5", valor("SELECT COUNT(*) FROM trampas"));
		assertEquals("Psílido asiático", valor("SELECT plaga FROM trampas WHERE id = 103"));
		assertEquals(contexto().getString(R.string.msg_tabla_actualizada, 5), ultimoMensaje());
	}

	@Test
	public void servidorInalcanzableDejaLaTabla()
	{
		cargarTrampas();
		seleccion act = abrirSeleccion();
		// Stopping the server after the screen opens makes the refresh fail, and the five rows
		// loaded beforehand must survive.
		servidor.detener();
		shadowOf(act).clickMenuItem(R.id.optActualizarUbicaciones);
		assertEquals("5", valor("SELECT COUNT(*) FROM trampas"));
		assertEquals(str(R.string.msg_error_servidor), ultimoMensaje());
		assertEquals("Trampas activas: 4", texto(act, R.id.lblUbicInfo));
	}

	@Test
	public void posicionMuestraTrampasCercanasYAbreRegistro()
	{
		cargarTrampas();
		seleccion act = abrirSeleccion();
		posicion(24.8, -107.4, 8);
		assertEquals("24.8", texto(act, R.id.txtLat));
		assertEquals("-107.4", texto(act, R.id.txtLon));
		assertEquals("8", texto(act, R.id.txtAcc));
		ListView lista = act.findViewById(R.id.listPoints);
		assertEquals(4, lista.getAdapter().getCount());
		// The [.,] classes accept either decimal separator, so the check holds in any locale. The
		// first item is the trap at the fix itself, 0 m away, and the second is about 99 m away.
		assertTrue(((String) lista.getAdapter().getItem(0)).matches("Trampa Huerta Norte - 0([.,]\\d+)? m\\."));
		assertTrue(((String) lista.getAdapter().getItem(1)).matches("Trampa Huerta Sur - 99[.,]\\d+ m\\."));

		// Position 2 opens trap 103 by list rather than by QR.
		lista.performItemClick(null, 2, 0);
		Intent siguiente = shadowOf(act).getNextStartedActivity();
		assertEquals(registro.class.getName(), siguiente.getComponent().getClassName());
		assertEquals("list", siguiente.getStringExtra("method"));
		assertEquals(103, siguiente.getIntExtra("id_ubic", -1));

		registro reg = abrir(registro.class, siguiente);
		assertEquals("Trampa Empaque", texto(reg, R.id.txtVal1));
		assertEquals("Psílido asiático", texto(reg, R.id.txtVal2));
		// Coordinates are shown longitude first.
		assertEquals("( -107.399, 24.8 )", texto(reg, R.id.txtVal3));
		assertEquals(HOY, texto(reg, R.id.txtVal5));
		// A fix received while registro is open fills its distance field with a value between 100
		// and 110 m and direction E.
		posicion(24.8, -107.4, 8);
		assertTrue(texto(reg, R.id.txtVal4), texto(reg, R.id.txtVal4).matches("10\\d[.,]\\d+ m\\. \\| Dir: E"));
	}

	@Test
	public void precisionYSinTrampasCerca()
	{
		cargarTrampas();
		seleccion act = abrirSeleccion();
		LocationManager lm = (LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		esperar();
		// A fix with accuracy 20.5 m gets the precision message and 20 m is accepted, so the limit
		// lies between the two.
		posicion(24.8, -107.4, 20.5f);
		assertEquals(str(R.string.msg_precision), texto(act, R.id.lblInfoTop));
		posicion(24.8, -107.4, 20);
		assertEquals(str(R.string.msg_esperando_lectura_QR2), texto(act, R.id.lblInfoTop));
		// A fix far from every trap leaves the list with no adapter at all.
		posicion(25.5, -108.0, 5);
		assertNull(((ListView) act.findViewById(R.id.listPoints)).getAdapter());
	}

	@Test
	public void leerQRAbreRegistroDeLaTrampa()
	{
		seleccion act = abrirSeleccion();
		act.fnLeerQR(null);
		Intent scan = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// The reply is fed back as if it had been scanned. Its first &-separated field is the trap
		// id, the second is the name and the last is the pest that registro shows.
		shadowOf(act).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "102&Trampa Huerta Sur&x&24.80090&-107.40000&1&Mosca de la fruta"));
		Intent siguiente = shadowOf(act).getNextStartedActivity();
		assertEquals("qr", siguiente.getStringExtra("method"));
		registro reg = abrir(registro.class, siguiente);
		assertEquals("Trampa Huerta Sur", texto(reg, R.id.txtVal1));
		assertEquals("Mosca de la fruta", texto(reg, R.id.txtVal2));
		// SYS_FIELDS and SYS_VALUES are parallel arrays, so the trap id is found through the slot
		// of its field name.
		assertEquals("102", Constants.SYS_VALUES[java.util.Arrays.asList(Constants.SYS_FIELDS).indexOf("trampa_id")]);
	}

	@Test
	public void qrMalFormadoNoLeeTrampa()
	{
		seleccion act = abrirSeleccion();
		// A payload with too few fields still opens registro, but with the QR error, the
		// placeholder name and qrRead false.
		act.iniciarConQR("hola&mundo");
		registro reg = abrir(registro.class, shadowOf(act).getNextStartedActivity());
		assertEquals(str(R.string.msg_error_QR), ultimoMensaje());
		assertEquals("---", texto(reg, R.id.txtVal1));
		assertFalse(reg.qrRead);
	}
}
