/*
 * Tests for the registro screen through its buttons, a simulated GPS and the local server. They
 * check that an installation stores a record with status 3 and today's dates, that an inspection
 * stores captures and revision coordinates, sends the record and sets status 1, and that a
 * rejected or offline inspection keeps status 2 with nothing on the server. They also cover a QR
 * read while the scanner result returns, each reason an installation is refused, and the rules for
 * the captures field.
 */
package ixvilor.movil.simtrampeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RegistroTest extends Ayuda
{
	private registro abrirTrampa(int id)
	{
		// The "method" extra set to "list" and "id_ubic" open the screen on a trap from the
		// catalog.
		return abrir(registro.class, new Intent(contexto(), registro.class).putExtra("method", "list").putExtra("id_ubic", id));
	}

	private void pulsar(registro reg, int boton)
	{
		reg.findViewById(boton).performClick();
		esperar();
	}

	private void inspeccionar(registro reg, String capturas)
	{
		((EditText) reg.findViewById(R.id.txtCapturas)).setText(capturas);
		pulsar(reg, R.id.btnGlobal);
	}

	private void instalar(int trampa, double lat, double lon)
	{
		registro reg = abrirTrampa(trampa);
		// An accuracy of 6 m is accepted for installation.
		posicion(lat, lon, 6);
		pulsar(reg, R.id.btn_guardar_instalacion);
	}

	@Test
	public void instalacionGuardaRegistroPorRevisar()
	{
		cargarTrampas();
		registro reg = abrirTrampa(101);
		assertEquals(View.VISIBLE, reg.findViewById(R.id.btn_guardar_instalacion).getVisibility());
		assertEquals(View.GONE, reg.findViewById(R.id.llCaptura).getVisibility());
		assertEquals(View.GONE, reg.findViewById(R.id.btnGlobal).getVisibility());
		posicion(24.80001, -107.40001, 6);
		assertTrue(reg.findViewById(R.id.btn_guardar_instalacion).isEnabled());
		pulsar(reg, R.id.btn_guardar_instalacion);
		assertEquals(str(R.string.msg_insertado_local), ultimoMensaje());
		assertTrue(reg.isFinishing());
		// One row: status 3, trap, IMEI, today as both fecha and fecha_instalacion, and the fix
		// with its accuracy.
		assertEquals("3|101|" + IMEI + "|" + HOY + "|" + HOY + "|24.80001|-107.40001|6.0",
			valor("SELECT status||'|'||trampa_id||'|'||imei||'|'||fecha||'|'||fecha_instalacion||'|'||latitud||'|'||longitud||'|'||accuracy FROM registros"));
	}

	@Test
	public void inspeccionActualizaYEnviaElRegistro()
	{
		cargarTrampas();
		instalar(101, 24.80001, -107.40001);
		registro reg = abrirTrampa(101);
		assertEquals(View.VISIBLE, reg.findViewById(R.id.llCaptura).getVisibility());
		assertEquals(View.GONE, reg.findViewById(R.id.btn_guardar_instalacion).getVisibility());
		// The screen shows the installation date of the open record.
		assertEquals("La fecha de instalación de la trampa fue el día " + HOY, texto(reg, R.id.lbl_actividad));
		posicion(24.80002, -107.40002, 5);
		inspeccionar(reg, "12");
		assertEquals(str(R.string.msg_insertado_linea), ultimoMensaje());
		assertTrue(reg.isFinishing());
		assertEquals("1|12.0|" + HOY + "|24.80002|-107.40002", valor("SELECT status||'|'||captura||'|'||fecha_inspeccion||'|'||latitud_rev||'|'||longitud_rev FROM registros"));
		// The server keeps the sent record under the IMEI and the id 1.
		Map<String, String> enServidor = servidor.getRegistro(IMEI, "1");
		assertEquals("101", enServidor.get("trampa_id"));
		assertEquals("12", enServidor.get("captura"));
		assertEquals(HOY, enServidor.get("fecha_instalacion"));
	}

	@Test
	public void qrLeidoEnRegistroSigueAlVolverDelLector()
	{
		cargarTrampas();
		ActivityController<registro> ctl = Robolectric.buildActivity(registro.class, new Intent(contexto(), registro.class).putExtra("method", "list").putExtra("id_ubic", 101)).setup();
		registro reg = ctl.get();
		reg.fnLeerQR(null);
		Intent scan = shadowOf(reg).getNextStartedActivityForResult().intent;
		// Pausing before the result and resuming after reproduces the return from the scanner
		// activity.
		ctl.pause();
		// The scan fields are separated by &, and the second one is the trap name shown below.
		shadowOf(reg).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "102&Trampa Huerta Sur&x&24.80090&-107.40000&1&Mosca de la fruta"));
		ctl.resume();
		esperar();
		assertEquals("Trampa Huerta Sur", texto(reg, R.id.txtVal1));
		assertTrue(reg.qrRead);
		posicion(24.80091, -107.40001, 6);
		pulsar(reg, R.id.btn_guardar_instalacion);
		assertEquals("3|102", valor("SELECT status||'|'||trampa_id FROM registros"));
	}

	@Test
	public void instalacionRechazadaPorCadaValidacion()
	{
		cargarTrampas();
		LocationManager lm = (LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		registro reg = abrirTrampa(101);
		pulsar(reg, R.id.btn_guardar_instalacion);
		assertEquals(str(R.string.msg_habilitar_GPS), ultimoMensaje());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		esperar();
		pulsar(reg, R.id.btn_guardar_instalacion);
		assertEquals(str(R.string.msg_esperando_posicion), ultimoMensaje());
		// 30 m is rejected, while 6 m and 5 m pass elsewhere.
		posicion(24.80001, -107.40001, 30);
		pulsar(reg, R.id.btn_guardar_instalacion);
		assertEquals(str(R.string.msg_precision), ultimoMensaje());

		// Without extras no trap is chosen, so saving asks for a QR read.
		registro sinTrampa = abrir(registro.class, new Intent(contexto(), registro.class));
		posicion(24.80001, -107.40001, 6);
		pulsar(sinTrampa, R.id.btn_guardar_instalacion);
		assertEquals(str(R.string.msg_error_no_QR), ultimoMensaje());
		assertEquals("0", valor("SELECT COUNT(*) FROM registros"));

		instalar(101, 24.80001, -107.40001);
		instalar(102, 24.80001, -107.40001);
		// A second installation is refused while the first record is pending, and only one row
		// exists.
		assertEquals(str(R.string.msg_esperando_cambios), ultimoMensaje());
		assertEquals("1", valor("SELECT COUNT(*) FROM registros"));
	}

	@Test
	public void instalacionConFechaAnteriorALaUltimaSeRechaza()
	{
		cargarTrampas();
		// A record dated in the far future makes today's installation earlier than the latest
		// date, so it is refused.
		insertarRegistro(105, "2999-01-01", 1, IMEI);
		instalar(101, 24.80001, -107.40001);
		assertEquals(str(R.string.msg_error_insertar), ultimoMensaje());
		assertEquals("1", valor("SELECT COUNT(*) FROM registros"));
	}

	@Test
	public void capturasVaciasNoNumericasOFueraDeRango()
	{
		cargarTrampas();
		instalar(103, 24.80001, -107.39901);
		registro reg = abrirTrampa(103);
		assertEquals("Adultos/Pulg2 :", texto(reg, R.id.tvCapturas));
		// The captures field accepts decimals, as 2.5 below shows.
		assertTrue((((EditText) reg.findViewById(R.id.txtCapturas)).getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0);
		posicion(24.80002, -107.39902, 5);
		// Empty, non-numeric, too large and negative values each give msg_valida_4 and leave the
		// record at status 3.
		for (String capturas : new String[] {"", "doce", "1000.5", "-1"})
		{
			inspeccionar(reg, capturas);
			assertEquals(capturas, str(R.string.msg_valida_4), ultimoMensaje());
		}
		assertEquals("3", valor("SELECT status FROM registros"));
		inspeccionar(reg, "2.5");
		assertEquals("1|2.5", valor("SELECT status||'|'||captura FROM registros"));
	}

	@Test
	public void inspeccionRechazadaOSinConexionQuedaPorEnviar()
	{
		cargarTrampas();
		// A record with an empty IMEI is sent and rejected, so it stays at status 2.
		insertarRegistro(101, HOY, 3, "");
		registro reg = abrirTrampa(101);
		posicion(24.80002, -107.40002, 5);
		inspeccionar(reg, "4");
		assertEquals("2", valor("SELECT status FROM registros WHERE trampa_id = 101"));

		insertarRegistro(102, HOY, 3, IMEI);
		// With no active network isOnline is false: the record is kept locally with status 2 and
		// the server receives nothing.
		shadowOf((ConnectivityManager) contexto().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		reg = abrirTrampa(102);
		posicion(24.80091, -107.40001, 5);
		inspeccionar(reg, "5");
		assertEquals(str(R.string.msg_insertado_local), ultimoMensaje());
		assertEquals("2|5.0", valor("SELECT status||'|'||captura FROM registros WHERE trampa_id = 102"));
		assertEquals(0, servidor.getNumeroRegistros());
	}
}
