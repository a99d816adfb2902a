/*
 * Shared helpers that each screen creates with its Context: Toast messages, input checks, work on
 * the local SQLite database through DBHelper, and form-encoded POST requests whose JSON replies
 * drive table refreshes and file uploads. Both network paths, getJSONFromUrl and subirArchivo, go
 * through enviar, which writes the body, reads the whole reply with leer and disconnects in a
 * finally block. updateTable chains isOnline, getJSONFromUrl and one transaction that swaps the
 * rows of a table. The validators report failure by alerting and returning false, so callers only
 * test the boolean. setDefaults and setNumeroDeLineas fill static fields of Constants that other
 * code reads later.
 */
package ixvilor.movil.simtrampeo;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Funciones comunes de las pantallas: mensajes, validaciones, base de datos local y
 * comunicación con el servidor.
 */
public class FuncionesGenerales
{
	/**
	 * Used for system services, string resources, Toasts and list adapters as given; getDBHelper
	 * switches to its application context.
	 */
	Context context;
	/**
	 * Groups thousands and keeps at most two decimals, e.g. 1234.567 becomes 1,234.57 where the
	 * locale uses comma and period.
	 */
	DecimalFormat formatoDistancia = new DecimalFormat("#,###,###.##");

	public FuncionesGenerales(Context context)
	{
		this.context = context;
	}

	/**
	 * Builds a new DBHelper on every call, with the name and version from Constants, so no helper
	 * is kept between calls.
	 */
	private DBHelper getDBHelper()
	{
		return new DBHelper(context.getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
	}

	/**
	 * Device id from the system TelephonyManager; updateTable sends it as the "imei" field.
	 */
	public String getIMEI()
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	// Muestra el mensaje en un Toast; desde otro hilo lo pasa al hilo principal
	public void alert(final String msg)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
		else
		{
			// The posted Runnable calls alert again on the main thread, where the Looper check now
			// takes the first branch and shows the Toast.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					alert(msg);
				}
			});
		}
	}

	public void setMsg(String msg, TextView... etiquetas)
	{
		// With no labels the loop does nothing; a null label throws NullPointerException.
		for (TextView etiqueta : etiquetas)
		{
			etiqueta.setText(msg);
		}
	}

	// Nombres y tipos de las columnas de "registros", en el orden de la tabla
	public void setDefaults()
	{
		Cursor c = getDBHelper().getColumns();
		int i = 0;
		// Each column row fills the next slot of SYS_FIELDS and SYS_TYPES, so both arrays need at
		// least as many slots as the table has columns or the index overflows.
		while (c.moveToNext())
		{
			Constants.SYS_FIELDS[i] = c.getString(c.getColumnIndex("name"));
			Constants.SYS_TYPES[i] = c.getString(c.getColumnIndex("type"));
			i++;
		}
		c.close();
		// Every slot of SYS_VALUES is reset, whatever the number of columns read above.
		for (i = 0; i < Constants.SYS_VALUES.length; i++)
		{
			Constants.SYS_VALUES[i] = "";
		}
	}

	public void setNumeroDeLineas()
	{
		Cursor c = getDBHelper().selectClavesPorStatus(2);
		Constants.numeroDeRegistros = c.getCount();
		c.close();
		int porLinea = Constants.SYS_PARAM_DEFAULT_NUMBER;
		// Ceiling division: 25 records at 10 per line give (25 + 9) / 10 = 3 lines, and 0 records
		// give 0; the per-line value must not be zero.
		Constants.numeroDeLineas = (Constants.numeroDeRegistros + porLinea - 1) / porLinea;
	}

	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = cm.getActiveNetworkInfo();
		// No active network at all (null) and a network that exists but is not connected both
		// count as offline.
		return red != null && red.isConnected();
	}

	// Envía los campos por POST; null si no se pudo llegar al servidor
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) throws JSONException
	{
		StringBuilder cuerpo = new StringBuilder();
		try
		{
			for (NameValuePair p : params)
			{
				// Builds a form-encoded body: pairs joined by &, names and values URL-encoded in
				// UTF-8, and a null value sent as empty, e.g. imei=1 and tabla=a b give
				// "imei=1&tabla=a+b".
				if (cuerpo.length() > 0) cuerpo.append('&');
				cuerpo.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=');
				cuerpo.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			String respuesta = enviar(url, cuerpo.toString().getBytes("UTF-8"), "application/x-www-form-urlencoded; charset=UTF-8");
			// Only an IOException turns into null; a reply that is not a JSON object throws
			// JSONException to the caller.
			return new JSONObject(respuesta);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private String enviar(String url, byte[] cuerpo, String tipo) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			// The connect and read timeouts are 15 s and 30 s; a timeout surfaces as an
			// IOException.
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", tipo);
			OutputStream os = con.getOutputStream();
			os.write(cuerpo);
			os.close();
			// HttpURLConnection throws IOException from getInputStream for HTTP error statuses, so
			// those replies never reach the JSON parsing; the body is decoded as UTF-8 whatever
			// the server declares.
			return new String(leer(con.getInputStream()), "UTF-8");
		}
		finally
		{
			con.disconnect();
		}
	}

	private byte[] leer(InputStream is) throws IOException
	{
		// Copies in 4 KB chunks until read reports no more bytes, then closes the stream, so
		// callers hand it over and must not reuse it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0) bytes.write(buf, 0, n);
		is.close();
		return bytes.toByteArray();
	}

	// Reemplaza los registros de la tabla con los que envía el servidor
	public boolean updateTable(String tabla, boolean ubicaciones)
	{
		// Checked first so no request is tried without a network; the user gets the no-connection
		// message instead.
		if (!isOnline())
		{
			alert(context.getString(R.string.msg_error_no_connection));
			return false;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imei", getIMEI()));
		params.add(new BasicNameValuePair("tabla", tabla));
		try
		{
			// ubicaciones picks the endpoint; the table name goes as the "tabla" field in both
			// cases.
			JSONObject res = getJSONFromUrl(ubicaciones ? Constants.SYS_URL_UPDTABLEUBIC : Constants.SYS_URL_UPDTABLE, params);
			// A network failure (null) and any success value other than 1, including a missing
			// field that optInt reads as 0, both give the server error.
			if (res == null || res.optInt("success") != 1)
			{
				alert(context.getString(R.string.msg_error_servidor));
				return false;
			}
			JSONArray data = res.getJSONArray("data");
			SQLiteDatabase bd = getDBHelper().getWritableDatabase();
			// Delete and inserts share one transaction: a JSONException midway skips
			// setTransactionSuccessful, so endTransaction rolls back and the old rows remain.
			bd.beginTransaction();
			try
			{
				bd.delete(tabla, null, null);
				for (int i = 0; i < data.length(); i++)
				{
					JSONObject fila = data.getJSONObject(i);
					ContentValues valores = new ContentValues();
					Iterator<String> campos = fila.keys();
					while (campos.hasNext())
					{
						String campo = campos.next();
						// Each JSON field name is used as a column name and its value is stored as
						// text, so the server's fields must match the table's columns.
						valores.put(campo, fila.getString(campo));
					}
					bd.insert(tabla, null, valores);
				}
				bd.setTransactionSuccessful();
			}
			finally
			{
				bd.endTransaction();
			}
			// The message gets the number of rows received as its format argument.
			alert(context.getString(R.string.msg_tabla_actualizada, data.length()));
			return true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			alert(context.getString(R.string.msg_error_servidor));
			return false;
		}
	}

	// Sube el archivo con el IMEI; true si el servidor lo guardó
	public boolean subirArchivo(String ruta, String imei) throws IOException
	{
		// The whole file is read into memory and sent raw as the body, with the IMEI URL-encoded
		// in the query string; read or send failures throw IOException to the caller, while an
		// unparsable reply returns false.
		byte[] contenido = leer(new FileInputStream(ruta));
		String respuesta = enviar(Constants.SYS_URL_UF + "?imei=" + URLEncoder.encode(imei, "UTF-8"), contenido, "application/octet-stream");
		try
		{
			return new JSONObject(respuesta).optInt("success") == 1;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public void showAbout(Context cntxt)
	{
		// Stays empty if the package lookup fails, so the dialog is still shown.
		String version = "";
		try
		{
			version = cntxt.getPackageManager().getPackageInfo(cntxt.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		new AlertDialog.Builder(cntxt)
			.setTitle(R.string.app_name)
			.setMessage(cntxt.getString(R.string.lbl_version, version))
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	// Llena la lista con las trampas del cursor (id, name, x, y) y su distancia al punto dado
	public String[][] fillList(Cursor c, ListView lv, float lon, float lat)
	{
		// Precondition: the cursor must already sit on its first row with at least one row,
		// because the do-while reads before moving; each result row holds id, name and formatted
		// distance.
		String[][] arr = new String[c.getCount()][3];
		List<String> filas = new ArrayList<String>();
		float[] distancia = new float[1];
		int i = 0;
		do
		{
			// distanceBetween takes latitude first, so column y is latitude and x is longitude;
			// the distance in metres lands in distancia[0].
			Location.distanceBetween(lat, lon, c.getDouble(c.getColumnIndex("y")), c.getDouble(c.getColumnIndex("x")), distancia);
			arr[i][0] = c.getString(c.getColumnIndex("id"));
			arr[i][1] = c.getString(c.getColumnIndex("name"));
			arr[i][2] = formatoDistancia.format(distancia[0]);
			// Each list line reads "name - distance m.", e.g. a distance of 1234.567 shows as
			// "1,234.57 m.".
			filas.add(arr[i][1] + " - " + arr[i][2] + " m.");
			i++;
		} while (c.moveToNext());
		lv.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, filas));
		return arr;
	}

	// Punto cardinal del rumbo dado en grados
	public String getOrien(float rumbo)
	{
		String[] puntos = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};
		// Brings any angle into 0 to 360, e.g. -10 becomes 350; 350 / 45 = 7.78 rounds to 8 and %
		// 8 maps it back to N, so each point covers 45 degrees centred on it (22.4 gives N, 22.5
		// gives NE).
		float grados = ((rumbo % 360) + 360) % 360;
		return puntos[Math.round(grados / 45) % 8];
	}

	public int checkIfExists(DBHelper dbH, String fecha, String idCampo, String status)
	{
		Cursor c = dbH.getIDFechaCampo(fecha, idCampo, status);
		// First column of the first match, or -1 when nothing matches; the cursor is closed in
		// both cases.
		int id = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return id;
	}

	public boolean isNotEmpty(String str, String msg)
	{
		// A string of only spaces counts as empty.
		if (str == null || str.trim().length() == 0)
		{
			alert(msg);
			return false;
		}
		return true;
	}

	public boolean isNumeric(String str)
	{
		try
		{
			// Accepts anything Double.parseDouble accepts, such as "NaN" or " 3 "; callers must
			// not pass null, since parseDouble then throws NullPointerException, which is not
			// caught here.
			Double.parseDouble(str);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	public boolean validaRango(float valor, String msg, float min, float max)
	{
		// Both bounds are inclusive: with min 0 and max 10, 0 and 10 pass and 10.5 fails.
		if (valor < min || valor > max)
		{
			alert(msg);
			return false;
		}
		return true;
	}

	// Fechas yyyy-MM-dd: la primera no debe ser posterior a la segunda
	public boolean validaFecha(String inicio, String fin)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Strict parsing rejects dates such as 2026-02-30 instead of rolling them over; an
		// unparsable date gives the same message as a reversed range.
		sdf.setLenient(false);
		try
		{
			// Equal dates pass, since only a start after the end fails.
			if (!sdf.parse(inicio).after(sdf.parse(fin))) return true;
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		alert(context.getString(R.string.msg_error_fecha));
		return false;
	}

	public int getAPIVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	public String getHTMLTableFromCursor(Cursor c, String style)
	{
		return getHTMLTableFromCursor(c, style, null, false);
	}

	public String getHTMLTableFromCursor(Cursor c, String style, boolean alternar)
	{
		return getHTMLTableFromCursor(c, style, null, alternar);
	}

	public String getHTMLTableFromCursor(Cursor c, String style, String columnaStatus)
	{
		return getHTMLTableFromCursor(c, style, columnaStatus, false);
	}

	// Tabla HTML del cursor; la columna de status lleva su clase y cada fila un botón para eliminar
	public String getHTMLTableFromCursor(Cursor c, String style, String columnaStatus, boolean alternar)
	{
		// -1 when no status column is named; getColumnIndex also returns -1 for an unknown name,
		// and both cases skip the status class and the delete column.
		int status = columnaStatus == null ? -1 : c.getColumnIndex(columnaStatus);
		StringBuilder html = new StringBuilder("<html><head><meta charset='utf-8'>" + style + "</head><body><table><tr>");
		for (String columna : c.getColumnNames())
		{
			html.append("<th>").append(TextUtils.htmlEncode(columna)).append("</th>");
		}
		if (status >= 0) html.append("<th></th>");
		html.append("</tr>");
		int fila = 0;
		while (c.moveToNext())
		{
			// With alternar, the first row gets class par, then rows alternate non, par, and so
			// on.
			html.append(alternar ? (fila % 2 == 0 ? "<tr class='par'>" : "<tr class='non'>") : "<tr>");
			for (int i = 0; i < c.getColumnCount(); i++)
			{
				String valor = c.isNull(i) ? "" : c.getString(i);
				// The status cell's class is c_ plus the value with spaces turned into
				// underscores, e.g. "Por enviar" gives c_Por_enviar.
				html.append(i == status ? "<td class='c_" + valor.replace(' ', '_') + "'>" : "<td>");
				html.append(TextUtils.htmlEncode(valor)).append("</td>");
			}
			if (status >= 0)
			{
				// The button passes the row's "id" column to Android.andrDelete, so a cursor given
				// a status column must also have "id"; id 2 gives andrDelete(2).
				html.append("<td><button onclick='Android.andrDelete(" + c.getString(c.getColumnIndex("id")) + ")'>Eliminar</button></td>");
			}
			html.append("</tr>");
			fila++;
		}
		// The cursor is closed here, so callers cannot use it after building the table.
		c.close();
		return html.append("</table></body></html>").toString();
	}
}
