/*
 * SQLite helper for the registros table and its catalogue tables. The framework calls onCreate to
 * build the schema from Constants and calls onUpgrade to rebuild registros by copying it into
 * registros2, while the catalogue tables are dropped and recreated empty. Write methods turn
 * NameValuePair lists into ContentValues holding string values and report either a row id or
 * whether exactly one row changed. Query methods return an open Cursor that the caller must close,
 * or null if SQLite throws. The fields qry and i are scratch state shared by onCreate and
 * onUpgrade.
 */
package ixvilor.movil.simtrampeo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * Empty, so the catalogue loops in onCreate and onUpgrade run zero times. This array is
	 * separate from Constants.DB_CATALOGOS.
	 */
	static String[] DB_CATALOGOS = new String[0];
	/**
	 * Loop counter reused across methods, so each loop resets it to 0 before it starts.
	 */
	int i=0;
	String qry = "";
	Context context ;
	/**
	 * Column matched against IDCampo in both getIDFechaCampo overloads.
	 */
	String fldId = "trampa_id" ;
		
	public DBHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory,int version) {
		super(context, nombre, factory, version);
		// Kept so that insertar can build a FuncionesGenerales.
		this.context = context ;
		i=0;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		qry = Constants.CreateQry;
		db.execSQL(qry);

		i = 0 ;
		while(i < DB_CATALOGOS.length)
		{
			qry = "CREATE TABLE IF NOT EXISTS " + DB_CATALOGOS[i] + "  (" ;
			qry += "id integer primary key," ;
			qry += "name text)" ;
			db.execSQL(qry);
			i++;	
		}
		if(Constants.cat_ubicaciones)
		{
			// getNearlyPoints compares x with longitude and y with latitude.
			qry = "CREATE TABLE IF NOT EXISTS " + Constants.cat_ubicaciones_name  + " (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, plaga_id REAL, plaga TEXT);";
			db.execSQL(qry);	
		}
	}
	
	// Copia los registros a la tabla nueva; los catálogos se recrean vacíos
	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnte, int versionNue) 
	{		
		qry = Constants.CreateQry2;
		db.execSQL(qry);
		
		// SELECT * fills the listed columns by position, so registros must have exactly these 16
		// columns in this order. The copy has to finish before the drop below, or the rows are
		// lost.
		db.execSQL("insert into registros2 (id, imei,fecha, fechaHora, longitud, latitud, accuracy,distancia_qr, updated, status,trampa_id, fecha_instalacion, fecha_inspeccion, captura, longitud_rev, latitud_rev )  select * from registros;");

		db.execSQL("drop table if exists registros;");
		
		// Giving registros2 the old name keeps Constants.tabla_registros and every query here
		// pointing at the right table.
		db.execSQL("ALTER TABLE registros2 RENAME TO  registros;");
		
		
		// Catalogue tables are dropped and then recreated, so their rows are not carried across an
		// upgrade.
		i = 0 ;
		while(i < DB_CATALOGOS.length)
		{
			qry = "DROP TABLE IF EXISTS " + DB_CATALOGOS[i] + ";" ;
			db.execSQL(qry);
			i++;
		}
		i = 0 ;
		while(i < DB_CATALOGOS.length)
		{
			qry = "CREATE TABLE IF NOT EXISTS " + DB_CATALOGOS[i] + "  (" ;
			qry += "id integer primary key," ;
			qry += "name text)" ;
			db.execSQL(qry);
			i++;	
		}
		
		if(Constants.cat_ubicaciones)
		{
			// The locations table is also recreated empty, unlike registros.
			qry = "DROP TABLE IF EXISTS " + Constants.cat_ubicaciones_name + ";" ;
			db.execSQL(qry);
			qry = "CREATE TABLE IF NOT EXISTS " + Constants.cat_ubicaciones_name  + " (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, plaga_id REAL, plaga TEXT);";
			db.execSQL(qry);	
		}
	}

	/**
	 * Every value is stored as its toString() text, and SQLite column affinity converts it, so "5"
	 * in trampa_id is stored as the integer 5. A null name or value throws and is caught, which
	 * gives -1. Otherwise the result is the row id from insert.
	 */
	public long insertar(List<NameValuePair> camposValores)
	{
		long success = -1 ;
		SQLiteDatabase bd ;
		
		try
		{
			 bd = this.getWritableDatabase() ;
			// Nuevo registro a insertar
			ContentValues nuevoRegistro = new ContentValues() ;
			
			for(int i = 0; i < camposValores.size(); i++)
			{	
				nuevoRegistro.put(camposValores.get(i).getName().toString(), camposValores.get(i).getValue().toString()) ;
			}
			// Insertando...
			success = bd.insert(Constants.tabla_registros, null, nuevoRegistro) ;
			// The database is closed after each insert.
			bd.close();				
		}
		catch(Exception e)
		{
			e.printStackTrace();
			success = -1;
		}
		
		return success ;
		
	}

	// Inserta solo si la fecha del registro es válida respecto a la fecha máxima guardada
	public long insertar(List<NameValuePair> camposValores,boolean comparaFecha)
	{
		long success = -1 ;
		SQLiteDatabase bd ;
		
		try
		{
			FuncionesGenerales fc = new FuncionesGenerales(context);
			 bd = this.getWritableDatabase() ;
			// Nuevo registro a insertar
			ContentValues nuevoRegistro = new ContentValues() ;
			
			for(int i = 0; i < camposValores.size(); i++)
			{	
				nuevoRegistro.put(camposValores.get(i).getName().toString(), camposValores.get(i).getValue().toString()) ;
			}
			// fnew is null when the list has no fecha pair. fold is the largest stored fecha, or
			// today's date when registros is empty.
			String fnew = nuevoRegistro.getAsString("fecha");
			String fold = getDateLimit("max");
			// The row is inserted only if validaFecha accepts the pair. A rejected row returns -1,
			// the same value as an error.
			if(fc.validaFecha(fold, fnew)){
				success = bd.insert(Constants.tabla_registros, null, nuevoRegistro) ;
				bd.close();
			}
			else{
				success = -1;
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			success = -1;
		}
		
		return success ;
		
	}

	
	
	/**
	 * Updates the row whose id equals reg_id. Returns true only if exactly one row changed, so a
	 * missing id gives false, as does an exception.
	 */
	public boolean modificar(int reg_id, List<NameValuePair> camposValores)
	{
		boolean regsEfectados = false ;
		SQLiteDatabase bd ;
		
		try
		{
			bd = this.getWritableDatabase();
			// Valores a modificar
			ContentValues nuevoRegistro = new ContentValues() ;
			
			for(int i = 0; i < camposValores.size(); i++)
			{
				nuevoRegistro.put(camposValores.get(i).getName().toString(), camposValores.get(i).getValue().toString()) ;
			}
			// Modificando...
			int cuantos = bd.update(Constants.tabla_registros, nuevoRegistro, " id=" + reg_id, null) ;
			bd.close();				
			if (cuantos == 1)
			{
				regsEfectados = true ;
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return regsEfectados ;
		
	}

	/**
	 * Sets status 2 on every row of registros. Returns true whenever execSQL does not throw, even
	 * if the table is empty.
	 */
	public boolean regresarTodos()
	{
		boolean regsEfectados = false ;
		String qryUpd ;
		SQLiteDatabase bd ;
		try
		{
			bd = this.getWritableDatabase();
			qryUpd = "UPDATE registros SET status = 2 " ;
			bd.execSQL(qryUpd);
			regsEfectados = true ;	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return regsEfectados ;		
	}
	
	/**
	 * Works on the database passed in. The table name is compared case-insensitively, and only
	 * actividades, fenologias and razones have fixed rows, so fillTable("Razones") inserts six
	 * rows into razones.
	 */
	public boolean fillTable(SQLiteDatabase db ,String t)
	{
		boolean regsEfectados = false ;
		
		try
		{
		String insQry = "" ;
	     if(t.toUpperCase().compareTo("ACTIVIDADES") == 0)
	     {
	 		insQry = "INSERT INTO actividades (id, name) VALUES ('1',\t'Servicio'),('2',\t'Sin servicio');" ;	    	 
	     }
	     if(t.toUpperCase().compareTo("FENOLOGIAS") == 0)
	     {
	 		insQry = "INSERT INTO fenologias (id, name) VALUES (239,\t'BROTACIÓN'),(245,\t'FLORACIÓN'),(243,\t'DESARROLLO (CRECIMIENTO)'),(244,\t'DORMANCIA'),(246,\t'FRUCTIFICACION')";	    	 	    	 
	     }
	     if(t.toUpperCase().compareTo("RAZONES") == 0)
	     {
	 		insQry = "INSERT INTO razones (id, name,actividad_id) VALUES (1,\t'Si (Revisión)',1),(2,\t'Reubicación',1),(3,\t'Reinstalación',1),(4,\t'Extraviada',2),(5,\t'Puerta Cerrada',2),(6,\t'Camino Cerrado',2);";	    	 	    	 
	     }
	     db.execSQL(insQry);
		regsEfectados = true ;
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return(regsEfectados);
		
	}
	/**
	 * Deletes by id. Returns true only when exactly one row was removed.
	 */
	public boolean eliminar(int reg_id)
	{
		boolean regsEfectados = false ;
		SQLiteDatabase bd ;
		
		try
		{
			bd = this.getWritableDatabase();
			// Eliminando...
			int cuantos = bd.delete(Constants.tabla_registros, " id=" + reg_id, null) ;
			bd.close();				
			if (cuantos == 1)
			{
				regsEfectados = true ;				
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return regsEfectados ;
		
	}

	
	/**
	 * Returns id and name ordered by name (column 2). t is joined into the SQL text, so it must be
	 * a real table name.
	 */
	public Cursor selectFromTabla(String t)
	{
		Cursor crs = null ;
		SQLiteDatabase bd ;

		try
		{
			bd = this.getWritableDatabase();
			crs = bd.rawQuery("SELECT id, name from " + t + " order by 2", null) ;	
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return crs ;
		
	}

	public Cursor selectRecordFromClave(String key)
	{
		Cursor crs = null ;
		SQLiteDatabase bd ;
		String t = Constants.tabla_registros;
		try
		{
			bd = this.getWritableDatabase();
			// The key is bound as a parameter, so quotes in it cannot change the SQL.
			crs = bd.rawQuery("SELECT * FROM " + t + " WHERE clave = ?", new String[] { String.valueOf(key) }) ;	
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return crs ;
		
	}
	

	public Cursor selectRecordFromID(String key)
	{
		Cursor crs = null ;
		SQLiteDatabase bd ;
		String t = Constants.tabla_registros;
		try
		{
			bd = this.getWritableDatabase();
			crs = bd.rawQuery("SELECT * FROM " + t + " WHERE id = ?", new String[] { String.valueOf(key) }) ;	
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return crs ;
		
	}
	

	public Cursor selectRecordFromID(String table, String id)
	{
		Cursor crs = null ;
		SQLiteDatabase bd ;
		
		try
		{
			bd = this.getWritableDatabase();
			// CAST turns the bound text into a number, so the string "5" matches an integer id of
			// 5.
			crs = bd.rawQuery("SELECT * FROM " + table + " WHERE id = CAST(? AS NUMERIC)", new String[] { String.valueOf(id) }) ;	
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return crs ;
		
	}
	

	public Cursor checarInstalacion(String table, String id,String fecha, String fecha_ant)
	{
		Cursor crs = null ;
		SQLiteDatabase bd ;
		
		try
		{
			bd = this.getWritableDatabase();
			// Finds rows with status 3 for one trampa_id whose fecha_instalacion lies between
			// fecha_ant and fecha, both ends included. The comparison is on text, so the dates
			// must share one sortable format such as yyyy-MM-dd.
			crs = bd.rawQuery("SELECT id,fecha_instalacion FROM " + table + " WHERE status = 3 and trampa_id = CAST(? AS NUMERIC) and fecha_instalacion BETWEEN  ? and ?" , new String[] { String.valueOf(id), String.valueOf(fecha_ant), String.valueOf(fecha) }) ;
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return crs ;
		
	}
	public Cursor selectClavesPorStatus(int status)
	{
		Cursor crs = null ;
		SQLiteDatabase bd ;
		String t = Constants.tabla_registros;
		try
		{
			bd = this.getWritableDatabase();
			crs = bd.rawQuery("SELECT * FROM " + t + " WHERE status = " + status, null) ;	
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return crs ;
		
	}

	/**
	 * Returns the ids of every registros row with this fecha and trampa_id.
	 */
	public Cursor getIDFechaCampo(String Fecha, String IDCampo)
	{
		Cursor crs = null ;
		SQLiteDatabase bd ;
		String t = Constants.tabla_registros;
		try
		{
			bd = this.getWritableDatabase();
			crs = bd.rawQuery("SELECT id from " + t + " WHERE fecha = ? AND " + fldId + " = ?", new String[] { String.valueOf(Fecha), String.valueOf(IDCampo) }) ;
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return crs ;
	}
	
	public Cursor getIDFechaCampo(String Fecha, String IDCampo, String Status)
	{
		Cursor crs = null ;
		SQLiteDatabase bd ;
		String t = Constants.tabla_registros;
		try
		{
			bd = this.getWritableDatabase();
			// ORDER BY 1 DESC LIMIT 1 keeps only the row with the highest id among the matches.
			crs = bd.rawQuery("SELECT id from " + t + " WHERE fecha = ? AND " + fldId + " = ? AND status = ? ORDER BY 1 DESC LIMIT 1 ", new String[] { String.valueOf(Fecha), String.valueOf(IDCampo), String.valueOf(Status) }) ;
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return crs ;
	}
	
	/**
	 * Returns the id of the first row whose name equals Valor, "" if there is no such row, and
	 * "-1" on an SQLiteException. Because of LIMIT 1 the loop runs at most once.
	 */
	public String getIDPorValor(String Tabla, String Valor)
	{
		String ret = "";
		SQLiteDatabase bd ;
		try
		{
			bd = this.getWritableDatabase();
			Cursor crs = bd.rawQuery("SELECT id from " + Tabla + " WHERE name = ? LIMIT 1 " , new String[] { String.valueOf(Valor) }) ;
			if(crs.moveToFirst())
			{
				do
				{
					ret = crs.getString(0);
				}while(crs.moveToNext());
			}
			crs.close();
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
			ret = "-1";
		}
		return ret ;
	}	
	
	/**
	 * Reverse lookup that returns name for a numeric id, with the same "" and "-1" results.
	 */
	public String getValorPorID(String Tabla, String Valor)
	{
		String ret = "";
		SQLiteDatabase bd ;
		try
		{
			bd = this.getWritableDatabase();
			Cursor crs = bd.rawQuery("SELECT name from " + Tabla + " WHERE id = CAST(? AS NUMERIC) LIMIT 1 " , new String[] { String.valueOf(Valor) }) ;
			if(crs.moveToFirst())
			{
				do
				{
					ret = crs.getString(0);
				}while(crs.moveToNext());
			}
			crs.close();
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
			ret = "-1";
		}
		return ret ;
	}
	
	public boolean  execute(String qry)
	{
		String[] qrys ;
		SQLiteDatabase bd ;
		boolean rs = false ;
		
		try
		{
			 bd = this.getWritableDatabase() ;
			 // String.split drops trailing empty strings, so "a;b;" runs two statements. A ';'
			 // inside a string literal would split that statement apart. Statements that ran
			 // before one that fails stay applied, and the method returns false.
			 qrys = qry.split(";") ;
			// Ejecuta cada sentencia separada por ';'
			for(int i = 0 ; i < qrys.length ; i++)
			{
				bd.execSQL(qrys[i]) ;
			}
			rs = true ;
		}
		
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return rs ;
	}
	
	
	
	public Cursor selectFromTable(String t)
	{
		Cursor crs = null ;
		SQLiteDatabase bd ;
		

		try
		{
			bd = this.getWritableDatabase();
			crs = bd.rawQuery("SELECT id, name from " + t + " order by 2", null) ;	
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return crs ;
		
	}
	public Cursor selectFromTabla(String t, String actividad_id)
	{
		Cursor crs = null ;
		SQLiteDatabase bd ;
		

		try
		{
			bd = this.getWritableDatabase();
			// Filters by actividad_id, for example razones rows 1 to 3 for actividad 1, ordered by
			// id.
			crs = bd.rawQuery("SELECT id, name from " + t + " WHERE actividad_id = CAST(? AS NUMERIC) order by 1", new String[] { String.valueOf(actividad_id) }) ;	
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return crs ;
		
	}
	public Cursor getCountFromTable(String t, boolean status)
	{
		Cursor crs = null ;
		SQLiteDatabase bd ;
		String filter = "";
		// WHERE 1 = 1 lets this optional AND clause be appended unchanged. The cursor holds a
		// single row with one count column.
		if(status) {filter = " AND status = 1 ";}
		
		try
		{
			bd = this.getWritableDatabase();
			crs = bd.rawQuery("SELECT COUNT(1) FROM " + t + " WHERE 1 = 1 " + filter, null) ;		
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return crs ;
		
	}
	
	public Cursor getNearlyPoints(Double Lat, Double Lon)
	{
		Cursor crs = null ;
		SQLiteDatabase bd ;
		
		// Metros aproximados por grado
		Double grado = 111000.00;
		// Turns the meter distances into degrees. With the defaults, 200 / 111000 gives about
		// 0.0018, so the box is about 0.0036 degrees wide on each axis around the point.
		Double distLat = (Constants.distLat / grado);
		Double distLon = (Constants.distLon / grado);
		
		String table_ubic = Constants.cat_ubicaciones_name ;
		
		try
		{
			bd = this.getWritableDatabase();
			// x is bounded by Lon and y by Lat. Lat and Lon are concatenated as decimal text and
			// not bound as parameters.
			String qry =  "SELECT id, name, x, y" +
					" FROM " + table_ubic +
					" WHERE x BETWEEN (" + Lon + " - " + distLon + " ) AND (" + Lon + " + " + distLon + " ) " + 
					" AND y BETWEEN (" + Lat + " - " + distLat + " ) AND (" + Lat + " + " + distLat + " ) " ;
			crs = bd.rawQuery(qry, null) ;		
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return crs ;
		
	}
	
	public Cursor SelectFromTabla(String tabla, String campos, String filtro)
	{
		Cursor c = null ;
		SQLiteDatabase bd;
		// A null or empty campos selects *. filtro is appended after WHERE 1 = 1, so it must be
		// empty or begin with AND or OR.
		String qry = "SELECT " + 
				(campos == null || campos.compareTo("") == 0 ? "*" : campos) +
				" FROM " + tabla + 
				" WHERE 1 = 1 " + filtro;
		
		try
		{
			 bd = this.getWritableDatabase() ;
				c = bd.rawQuery(qry, null) ;		
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}			
		return c;
	}
	
	public Cursor getColumns()
	{
		Cursor c = null ;
		SQLiteDatabase bd;
		String qry = " PRAGMA table_info('registros')" ;
		
		try
		{
			bd = this.getWritableDatabase() ;
			c = bd.rawQuery(qry, null) ;		
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}			
		return c;
	}

	public Cursor getCursorFromQuery(String qry)
	{
		Cursor c = null ;
		SQLiteDatabase bd;
		
		try
		{
			bd = this.getWritableDatabase() ;
			c = bd.rawQuery(qry, null) ;		
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}			
		return c;
	}

	
	public Cursor getCursorCatalogo(String tbl)
	{
		Cursor c = null ;
		SQLiteDatabase bd;

		// The table name has its accents removed first, so "Fenologías" queries fenologias. name
		// is returned under the alias Nombre.
		String qry = "SELECT id, name as Nombre FROM " + removeracentos(tbl);

		try
		{
			bd = this.getWritableDatabase() ;
			c = bd.rawQuery(qry, null) ;		
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}			
		return c;
	}
	
	
	/**
	 * maxmin is placed directly before (fecha), so it must be an SQL aggregate such as "max" or
	 * "min".
	 */
	public String getDateLimit(String maxmin)
	{
		Cursor c = null ;
		String s = null;
		SQLiteDatabase bd;
		String qry = "SELECT "+ maxmin + "(fecha) as Fecha FROM registros";
		try
		{
			bd = this.getWritableDatabase() ;
			c = bd.rawQuery(qry, null) ;
			if(c.moveToFirst())
			{
				// MAX over an empty table returns one row holding NULL, so this branch returns
				// today's date in yyyy-MM-dd format. An SQLiteException leaves s null.
				if (c.getString(0)==null)
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					s = sdf.format(new Date());
				}
				else
				{
					s = c.getString(0);
				}
				
			}
			else
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				s = sdf.format(new Date());
			}
			c.close();
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}			
		return s;
	}
	
	
	/**
	 * Replaces each character of original with the character at the same index in ascii. Both
	 * strings have 34 characters, so "Reubicación" becomes "Reubicacion". Characters not in the
	 * list are left as they are.
	 */
	public static String removeracentos(String input) {
	    String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
	    String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
	    String output = input;
	    for (int i = 0; i < original.length(); i++) {
	        output = output.replace(original.charAt(i), ascii.charAt(i));
	    }
	    return output;
	}

}
