/*
 * Tests for parts outside the main screens: the about dialog, the exit menu item, opening a
 * database built at version 1, and the AndroidFileFunctions helpers that write into the public
 * Downloads directory.
 */
package ixvilor.movil.simtrampeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Process;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

public class OtrosTest extends Ayuda
{
	@Test
	public void acercaDeMuestraNombreYVersion()
	{
		seleccion act = abrir(seleccion.class, new Intent(contexto(), seleccion.class));
		shadowOf(act).clickMenuItem(R.id.optAbout);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SIMTRAMPEO", shadowOf(d).getTitle());
		assertEquals("Versión 1.0", shadowOf(d).getMessage());
	}

	@Test
	public void salirCierraYTerminaElProceso()
	{
		registro act = abrir(registro.class, new Intent(contexto(), registro.class));
		shadowOf(act).clickMenuItem(R.id.optSalir);
		assertTrue(act.isFinishing());
		// Besides finishing the activity, the exit item must kill the app's own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void actualizarDeLaVersion1ConservaLosRegistros()
	{
		File archivo = contexto().getDatabasePath(Constants.SQLITE_DB_NAME);
		archivo.getParentFile().mkdirs();
		// Builds a version 1 database by hand, with records and an old trampas table; the first
		// db() access below opens it at the current version.
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(archivo, null);
		v1.execSQL(Constants.CreateQry);
		v1.execSQL("INSERT INTO registros (imei, fecha, status, trampa_id) VALUES ('1', '2025-05-01', 2, 101), ('1', '2025-05-02', 3, 102)");
		v1.execSQL("CREATE TABLE trampas (id INTEGER PRIMARY KEY, name TEXT)");
		v1.execSQL("INSERT INTO trampas VALUES (101, 'vieja')");
		v1.setVersion(1);
		v1.close();
		// The records keep their ids and values, the old trampas rows are gone, and the version
		// becomes 2.
		assertEquals("1|2025-05-01|2|101;2|2025-05-02|3|102", valor("SELECT group_concat(id||'|'||fecha||'|'||status||'|'||trampa_id, ';') FROM registros"));
		assertEquals("0", valor("SELECT COUNT(*) FROM trampas"));
		assertEquals(2, db().getReadableDatabase().getVersion());
	}

	@Test
	public void archivosEnDescargas() throws Exception
	{
		Context ctx = contexto();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(AndroidFileFunctions.setFileValue("datos.txt", "uno", ctx));
		assertTrue(AndroidFileFunctions.appendFileValue("datos.txt", "dos\ntres", ctx));
		File descargado = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "datos.txt");
		// The file holds exactly what was written, with no newline added after "uno".
		assertEquals("unodos\ntres", new String(Files.readAllBytes(descargado.toPath()), "UTF-8"));
		// Reading back adds a newline after every line, including the last.
		assertEquals("unodos\ntres\n", AndroidFileFunctions.getFileValue("datos.txt", ctx));
		AndroidFileFunctions.deleteFile("datos.txt", ctx);
		assertFalse(descargado.exists());
		// Once the file is deleted, reading it gives null.
		assertNull(AndroidFileFunctions.getFileValue("datos.txt", ctx));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Read-only storage refuses the write and leaves no file behind.
		assertFalse(AndroidFileFunctions.setFileValue("datos.txt", "uno", ctx));
		assertFalse(descargado.exists());
	}
}
