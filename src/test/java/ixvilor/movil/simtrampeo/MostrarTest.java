/*
 * Tests for the mostrar screen, opened from the optRevisar menu item of seleccion and checked
 * through the HTML it last loaded into its WebView. They cover the records table with status
 * classes, alternating rows and delete buttons, the date filter and its rejection of a reversed
 * range, switching to another table that hides the date fields, marking a record as deleted, and
 * the calendar behind a date field.
 */
package ixvilor.movil.simtrampeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MostrarTest extends Ayuda
{
	private mostrar abrirDesdeSeleccion()
	{
		seleccion sel = abrir(seleccion.class, new Intent(contexto(), seleccion.class));
		shadowOf(sel).clickMenuItem(R.id.optRevisar);
		// Starts mostrar with the intent seleccion actually launched, so it gets the same extras
		// the app sets.
		return abrir(mostrar.class, shadowOf(sel).getNextStartedActivity());
	}

	private String html(mostrar m)
	{
		// Each redraw replaces this data, so every call returns the table shown last.
		return shadowOf((WebView) m.findViewById(R.id.wbv)).getLastLoadDataWithBaseURL().data;
	}

	private void generar(mostrar m, String inicio, String fin)
	{
		((TextView) m.findViewById(R.id.txtInicio)).setText(inicio);
		((TextView) m.findViewById(R.id.txtFin)).setText(fin);
		((ViewGroup) m.findViewById(R.id.divFechas)).getChildAt(2).performClick();
		esperar();
	}

	@Test
	public void registrosConSuEstadoYFiltroDeFechas()
	{
		cargarTrampas();
		insertarRegistro(101, "2026-01-10", 2, IMEI);
		insertarRegistro(102, "2026-02-20", 1, IMEI);
		mostrar m = abrirDesdeSeleccion();
		String h = html(m);
		assertTrue(h, h.contains("<th>Ubic</th>") && h.contains("Trampa Huerta Norte") && h.contains("Trampa Huerta Sur"));
		assertTrue(h.contains("<td class='c_Por_enviar'>Por enviar</td>") && h.contains("<td class='c_Enviado'>Enviado</td>"));
		assertTrue(h.contains("<tr class='par'>") && h.contains("<tr class='non'>"));
		// Only the record with status 2 has id 2, the second one inserted.
		assertTrue(h.contains("<button onclick='Android.andrDelete(2)'>Eliminar</button>"));
		assertEquals(View.VISIBLE, m.findViewById(R.id.divFechas).getVisibility());
		// The date fields start at the earliest and latest record dates.
		assertEquals("2026-01-10", texto(m, R.id.txtInicio));
		assertEquals("2026-02-20", texto(m, R.id.txtFin));

		generar(m, "2026-01-01", "2026-01-31");
		assertTrue(html(m).contains("Trampa Huerta Norte"));
		assertFalse(html(m).contains("Trampa Huerta Sur"));

		((Spinner) m.findViewById(R.id.cboTablas)).setSelection(1);
		esperar();
		assertEquals(View.GONE, m.findViewById(R.id.divFechas).getVisibility());
		assertTrue(html(m).contains("<th>Trampa</th>") && html(m).contains("Trampa Carretera"));
	}

	@Test
	public void eliminarMarcaElRegistroYRedibuja()
	{
		insertarRegistro(101, "2026-01-10", 2, IMEI);
		insertarRegistro(102, "2026-02-20", 2, IMEI);
		mostrar m = abrirDesdeSeleccion();
		// Calls the WebView interface directly, as the page's Eliminar button would.
		m.new WebAppInterface().andrDelete(2);
		esperar();
		// Record 2 is set to status 0 while record 1 keeps status 2.
		assertEquals("2|0", valor("SELECT group_concat(status, '|') FROM registros"));
		assertTrue(html(m).contains("<td class='c_Eliminado'>Eliminado</td>"));
	}

	@Test
	public void rangoQueTerminaAntesDeEmpezarSeRechaza()
	{
		insertarRegistro(101, "2026-01-10", 2, IMEI);
		mostrar m = abrirDesdeSeleccion();
		String antes = html(m);
		generar(m, "2026-03-01", "2026-01-31");
		assertEquals(str(R.string.msg_error_fecha), ultimoMensaje());
		// A rejected range leaves the table unchanged.
		assertEquals(antes, html(m));
	}

	@Test
	public void campoDeFechaAbreElCalendario()
	{
		insertarRegistro(101, "2026-01-10", 2, IMEI);
		mostrar m = abrirDesdeSeleccion();
		m.findViewById(R.id.txtInicio).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so January reads as 0; choosing month 11 below is
		// written as 12.
		assertEquals("2026-0-10", d.getDatePicker().getYear() + "-" + d.getDatePicker().getMonth() + "-" + d.getDatePicker().getDayOfMonth());
		d.updateDate(2025, 11, 24);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperar();
		assertEquals("2025-12-24", texto(m, R.id.txtInicio));
	}
}
