/*
 * Robolectric tests of SubirDatos, opened from the seleccion menu. Rows are inserted into
 * registros with a status, and the upload is triggered and run on a paused executor. Each test
 * then checks the count label, the last message, the local statuses and what ServidorSimtrampeo
 * stored. Status 2 marks a record still to send and status 1 a sent one.
 */
package ixvilor.movil.simtrampeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorSimtrampeo;

public class SubirDatosTest extends Ayuda
{
	/**
	 * Holds AsyncTask work until runAll(), so each upload runs exactly where the test calls it.
	 */
	private PausedExecutorService fondo = new PausedExecutorService();

	@Before
	public void usarFondo()
	{
		// Installed before each test so the screens' AsyncTasks queue on fondo.
		ShadowPausedAsyncTask.overrideExecutor(fondo);
	}

	private SubirDatos abrirDesdeSeleccion()
	{
		seleccion sel = abrir(seleccion.class, new Intent(contexto(), seleccion.class));
		shadowOf(sel).clickMenuItem(R.id.optSubir);
		return abrir(SubirDatos.class, shadowOf(sel).getNextStartedActivity());
	}

	private void subir(SubirDatos sd)
	{
		((ViewGroup) sd.findViewById(R.id.lblConteo).getParent()).getChildAt(1).performClick();
		// The click only queues the upload; runAll() executes it and esperar() follows before any
		// result is read.
		fondo.runAll();
		esperar();
	}

	@Test
	public void subeCadaRegistroPorEnviarConSusCampos()
	{
		// Only the two status-2 rows are counted and sent, and afterwards all three rows read
		// status 1.
		insertarRegistro(101, "2026-12-01", 2, IMEI);
		insertarRegistro(102, "2026-12-02", 2, IMEI);
		insertarRegistro(103, "2026-12-03", 1, IMEI);
		SubirDatos sd = abrirDesdeSeleccion();
		assertEquals("Hay un total de 2 registros sin subir", texto(sd, R.id.lblConteo));
		subir(sd);
		assertEquals("2 Registros insertados correctamente", ultimoMensaje());
		assertEquals("Hay un total de 0 registros sin subir", texto(sd, R.id.lblConteo));
		assertEquals("1,1,1", valor("SELECT group_concat(status) FROM registros"));
		assertEquals(2, servidor.getNumeroRegistros());
		// The server keys records by IMEI and phone row id, so rows 1 and 2 come back with their
		// own trampa_id and fecha.
		assertEquals("101|2026-12-01", servidor.getRegistro(IMEI, "1").get("trampa_id") + "|" + servidor.getRegistro(IMEI, "1").get("fecha"));
		assertEquals("102|2026-12-02", servidor.getRegistro(IMEI, "2").get("trampa_id") + "|" + servidor.getRegistro(IMEI, "2").get("fecha"));
	}

	@Test
	public void segundaSubidaCuentaSoloSusRegistros()
	{
		insertarRegistro(101, "2026-12-01", 2, IMEI);
		insertarRegistro(102, "2026-12-02", 2, IMEI);
		SubirDatos sd = abrirDesdeSeleccion();
		subir(sd);
		// Only the record added after the first upload is sent the second time, so the message
		// counts 1 while the server holds 3.
		insertarRegistro(104, "2026-12-04", 2, IMEI);
		subir(sd);
		assertEquals("1 Registros insertados correctamente", ultimoMensaje());
		assertEquals(3, servidor.getNumeroRegistros());
	}

	@Test
	public void sinRegistrosOSinConexionNoSube()
	{
		// A sent record alone gives the zero-records message. A pending record with no active
		// network gives the no-connection message, and nothing reaches the server.
		insertarRegistro(101, "2026-12-01", 1, IMEI);
		SubirDatos sd = abrirDesdeSeleccion();
		subir(sd);
		assertEquals(str(R.string.msg_error_cero_registros), ultimoMensaje());
		insertarRegistro(102, "2026-12-02", 2, IMEI);
		shadowOf((ConnectivityManager) contexto().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		subir(sd);
		assertEquals(str(R.string.msg_error_no_connection), ultimoMensaje());
		assertEquals(0, servidor.getNumeroRegistros());
	}

	@Test
	public void respuestaQueNoEsJSONDejaElRegistroPorEnviarYSigueConLosDemas() throws Exception
	{
		servidor.detener();
		// Port 0 lets the system choose a free port. This server answers plain text instead of
		// JSON for trap 101 and stores other records as usual.
		servidor = usarServidor(new ServidorSimtrampeo(0, Paths.get("stubs/trampas.csv"))
		{
			@Override
			protected String guardaRegistro(HttpExchange ex, byte[] cuerpo)
			{
				return new String(cuerpo, StandardCharsets.UTF_8).contains("trampa_id=101") ? "Error interno" : super.guardaRegistro(ex, cuerpo);
			}
		});
		insertarRegistro(101, "2026-12-01", 2, IMEI);
		insertarRegistro(102, "2026-12-02", 2, IMEI);
		subir(abrirDesdeSeleccion());
		assertTrue(ShadowToast.showedToast(str(R.string.msg_error_insertar)));
		assertEquals("1 Registros insertados correctamente", ultimoMensaje());
		// Row 101 keeps status 2 while 102 becomes 1. The failure shows its own toast, and the
		// final count covers only 102.
		assertEquals("2,1", valor("SELECT group_concat(status) FROM registros"));
	}

	@Test
	public void subirArchivoEnviaLaBaseConElIMEI() throws Exception
	{
		insertarRegistro(101, "2026-12-01", 2, IMEI);
		SubirDatos sd = abrirDesdeSeleccion();
		shadowOf(sd).clickMenuItem(R.id.optSubirArchivo);
		assertEquals(str(R.string.msg_ok_file_upload), ultimoMensaje());
		// The server stores the bytes under the imei from the query string, and they must match
		// the database file byte for byte.
		assertArrayEquals(Files.readAllBytes(contexto().getDatabasePath(Constants.SQLITE_DB_NAME).toPath()), servidor.getArchivo(IMEI));
	}

	@Test
	public void subirArchivoSinServidorAbreLaRevision()
	{
		SubirDatos sd = abrirDesdeSeleccion();
		// With the server stopped, the file upload fails and the screen starts mostrar.
		servidor.detener();
		shadowOf(sd).clickMenuItem(R.id.optSubirArchivo);
		assertEquals(str(R.string.msg_error_file_upload), ultimoMensaje());
		assertEquals(mostrar.class.getName(), shadowOf(sd).getNextStartedActivity().getComponent().getClassName());
	}
}
