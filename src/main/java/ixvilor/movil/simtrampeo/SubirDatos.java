/*
 * Uploads locally stored trap records whose status is 2 to a server, one HTTP request per record,
 * and marks each record the server accepts as status 1 in SQLite. onCreate loads field names and
 * types from Constants through setDefaults, counts the pending rows and shows that count.
 * fnCargarDatos opens a cursor over the pending rows and hands it to the CargarDatos background
 * task. The task reads each row into SYS_VALUES, posts the values as name/value pairs and updates
 * the row's status, after which the count and legend are refreshed. The options menu opens the
 * mostrar view or uploads the whole database file.
 */
package ixvilor.movil.simtrampeo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubirDatos extends Activity 
{
	private FuncionesGenerales func;
	TextView lblConteo;

	/**
	 * Count of rows with status 2; it is set in onCreate and after each upload run, and
	 * updateLegend displays it.
	 */
	private int NUM_REG;
	
	/**
	 * Parallel arrays indexed by column position: SYS_TYPES[i] chooses how cursor column i is
	 * read, SYS_FIELDS[i] is the parameter name sent for it, and SYS_VALUES[i] holds its text for
	 * the current row.
	 */
	private String[] SYS_TYPES;
	private String[] SYS_FIELDS;
	private String[] SYS_VALUES;
	
	private DBHelper dbH;//Manejador de registros SQLite 
		
	@Override
	public void onCreate(Bundle icicle) 
	{
		
		try
		{
			super.onCreate(icicle);
			setContentView(R.layout.main_sd);
			setDefaults();
			func = new FuncionesGenerales(getApplicationContext());
			dbH = new DBHelper(getApplicationContext(),Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
			
			// Status 2 is the code that getRegistrosQuery in mostrar labels 'Por enviar'.
			NUM_REG = getNumRegistrosPorStatus(2);//Registros por enviar
			
			updateLegend();
			
			
		}
		
		catch(Exception e)
		{
			
			e.printStackTrace();
			if(Constants.isDebuggable)
			{
				func.alert(e.getMessage());
				
			}
			
		}
	}
	
	int delay = 40;
	int maxBarValue = 200;
	int typeBar = 1;
	/**
	 * Rows confirmed by the server in the current run; it is reset before each task starts and
	 * reported in onPostExecute.
	 */
	private int RegInsertados = 0;
	/**
	 * Click handler that works only while online: it selects the status-2 rows and starts a
	 * CargarDatos task with the cursor on the first row. From then on the task closes the cursor.
	 * When there are no rows, the cursor is closed here and a zero-records message is shown.
	 */
	public void fnCargarDatos(View v)
	{
		if(func.isOnline())
		{
			try
			{
				
				dbH = new DBHelper(getApplicationContext(),Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
				dbH.getReadableDatabase();
				
				Cursor c = dbH.selectClavesPorStatus(2);//Registros por enviar
				maxBarValue = NUM_REG;
				if (c.getCount()>0)
				{
					
					// The task's do/while reads the current row before calling moveToNext, so the
					// cursor must already sit on the first row.
					if(c.moveToFirst())
					{
						RegInsertados = 0;
						new CargarDatos().execute(c);
					}
					else
					{
						c.close();
						func.alert(getString(R.string.msg_error_cero_registros));
					}
					
				}
				else
				{
					c.close();
					func.alert(getString(R.string.msg_error_cero_registros));
				}
				
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
			
		}
		else
		{
			func.alert(getString(R.string.msg_error_no_connection));
		}
		
	}
	/**
	 * Last server response; it is reset to null before each request.
	 */
	private JSONObject res;
	
	/**
	 * Runs the upload off the UI thread. The dialog's maximum is the pending count taken when the
	 * task object is built, and each confirmed insert advances it by one.
	 */
	private class CargarDatos extends AsyncTask<Cursor, Integer, String> 
	{
		Cursor c;
		ProgressDialog dialog;
		int MAX_VAL = getNumRegistrosPorStatus(2);
		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(SubirDatos.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(MAX_VAL);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
			
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) 
		{
		
			dialog.incrementProgressBy(values[0]);
			super.onProgressUpdate(values);
			
		}
		
		/**
		 * Recounting status 2 afterwards leaves only the rows still pending in the legend, because
		 * rows that failed are set back to status 2.
		 */
		@Override
		protected void onPostExecute(String result) 
		{
			
			func.alert( RegInsertados + " Registros insertados correctamente");
			NUM_REG = getNumRegistrosPorStatus(2);
			updateLegend();
			
		
			super.onPostExecute(result);
			
			
		}
		
		@Override
		protected String doInBackground(Cursor... cursores) 
		{
			try 
			{
				c = cursores[0];
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				// One pass per cursor row; the first row is handled before moveToNext because
				// fnCargarDatos already moved to it.
				do	
				{
					
					//Checa si el tipo de dato es "INTEGER"/"INT" o "TEXT" o nulo
					for(int iter = 0; iter < SYS_FIELDS.length; iter++)
					{
						// Type names are compared case-insensitively, so 'int' reads getLong and a
						// value 5 becomes "5". A null TEXT column becomes the string "null"
						// through concatenation.
						if (SYS_TYPES[iter].toUpperCase().equals("INTEGER") || SYS_TYPES[iter].toUpperCase().equals("INT"))
						{
							
							SYS_VALUES[iter] = "" + c.getLong(iter);
							
						}else if (SYS_TYPES[iter].toUpperCase().equals("TEXT"))
						{
							
							SYS_VALUES[iter] = "" + c.getString(iter);
						}
						else if (SYS_TYPES[iter].toUpperCase().equals("REAL"))
						{
							
							SYS_VALUES[iter] = "" + c.getFloat(iter);
						}
						else
						{
							//Cualquier otro tipo se guarda como texto
							SYS_VALUES[iter] = "" + c.getString(iter);
						}
						
					}
					
					
					// Exactly SYS_PARAM_NUMBER fields are sent per record; SYS_FIELDS must have at
					// least that many entries.
					int tot =Constants.SYS_PARAM_NUMBER;
					int iter = 0;
					// The list is reused across rows, so it is cleared before each record's
					// parameters are added.
					params.clear();
					while(iter<tot)
					{
						
						params.add(new BasicNameValuePair(SYS_FIELDS[iter], SYS_VALUES[iter]));
						iter++;
					}
					
					try
					{

						
						//Agrego el campo del id de la base de datos del celular
						
						int id_bd_cel = Arrays.asList(SYS_FIELDS).indexOf("id");
						// The value of the 'id' column is sent as id_bd_cel. If SYS_FIELDS has no
						// 'id', indexOf returns -1, the access throws, and the catch below sets
						// the row to status 2.
						params.add(new BasicNameValuePair("id_bd_cel", "" + SYS_VALUES[id_bd_cel]));
						

						res = null;
						
						// If connectivity drops mid-run, the row is skipped with no status change
						// and stays pending.
						if(func.isOnline())
						{
							
							try
							{
								
								res = func.getJSONFromUrl(Constants.SYS_URL, params);
								
								if( res!=null )
								{
									// A row counts as accepted only when success equals 1 and msg
									// is exactly 'Insertado'; any other response leaves the row
									// unchanged.
									if( res.has("success") && !res.isNull("success") &&  res.getInt("success") == 1)
									{
										
										if( res.has("msg") && !res.isNull("msg") && res.getString("msg").compareTo("Insertado") == 0 )
										{
											
											//Se actualiza el registro a "Enviado", pues se sabe que ha sido insertado en el servidor
											List<NameValuePair> estado = new ArrayList<NameValuePair>();
											estado.add(new BasicNameValuePair("status","1"));
											
											// Column 0 is used as the row id. The counter and
											// progress advance only if the local update reports
											// success.
											if(dbH.modificar((int)c.getLong(0),estado))
											{
												publishProgress(1);
												RegInsertados ++;
												estado.clear();
											}
											
											
										}
										
										
									}
								}
								
								
								
							}
							catch(JSONException ex)
							{
								//Si sucede algún error con el JSON se marca como error de envío
								ex.printStackTrace();
								
								//Se actualiza el registro a "Error de envío"
								List<NameValuePair> estado = new ArrayList<NameValuePair>();
								// A malformed response puts the row back at status 2 and closes
								// the dialog, and the loop still continues with the next row.
								estado.add(new BasicNameValuePair("status","2"));
								
								if(dbH.modificar((int)c.getLong(0),estado))
								{
									func.alert(getString(R.string.msg_error_insertar));
									estado.clear();
									dialog.dismiss();
								}
								
							}
							

						}
						
						
					} 
					catch (Exception ex) 
					{
						// Any other per-row failure, such as a network error, also sets the row to
						// status 2 before moving on.
						ex.printStackTrace();
						
						//Se actualiza el registro a "Error de envío"
						List<NameValuePair> estado = new ArrayList<NameValuePair>();
						estado.add(new BasicNameValuePair("status","2"));
						
						if(dbH.modificar((int)c.getLong(0),estado))
						{
							func.alert(getString(R.string.msg_error_insertar));
							dialog.dismiss();
						}
					}

				}while(c.moveToNext());

				dialog.dismiss();

				if(!c.isClosed())
				c.close();
				
			} catch (Exception e) 
			{
				// A failure outside the per-row handling ends the loop, and the cursor is closed
				// here.
				e.printStackTrace();
				c.close();
			}
			
			// The result is not used; onPostExecute builds its message from RegInsertados.
			return null;
			
		}
		
	}

	/**
	 * Counts rows in 'registros' with the given status through a new DBHelper. It returns 0 when
	 * the cursor has no row and closes both the cursor and the database.
	 */
	public int getNumRegistrosPorStatus(int status)
	{
		String qry = "SELECT COUNT(id) from registros Where Status = "+status;
		
		dbH = new DBHelper(getApplicationContext(),Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		SQLiteDatabase bd = dbH.getReadableDatabase();
		
		Cursor c = bd.rawQuery(qry, null);
		
		int num;
		if (c.moveToFirst())
		{
			
			num = c.getInt(0);
			
		}
		else
		{
			num = 0;

		}
		c.close();
		bd.close();
		
			
		return num;
		
	}

	/**
	 * Binds the shared Constants arrays and fills SYS_VALUES with empty strings; any exception is
	 * only logged.
	 */
	public void setDefaults()
	{
		try {
			
			// SYS_FIELDS is the shared Constants array, so SYS_VALUES must be at least as long as
			// Constants.SYS_FIELDS or the loop throws.
			SYS_VALUES = new String[Constants.SYS_PARAM_NUMBER];
			
			SYS_FIELDS = Constants.SYS_FIELDS;
			SYS_TYPES = Constants.SYS_TYPES;
			for(int i= 0; i<Constants.SYS_FIELDS.length; i++)
			{
					SYS_VALUES[i] = "";
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the current NUM_REG, so callers must update NUM_REG first.
	 */
	public void updateLegend()
	{
		lblConteo = (TextView)findViewById(R.id.lblConteo);
		lblConteo.setText("Hay un total de " + NUM_REG + " registros sin subir");
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.sd_menu, menu);
	    return true;
	}

	
	/**
	 * optRevisar opens mostrar with request code 3. optSubirArchivo sends the database file
	 * together with the device id and reports the outcome. If that upload throws, an error is
	 * shown and mostrar is opened.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
	    
		// Handle item selection
	    switch (item.getItemId()) {
	        case R.id.optRevisar:
				{
					
					Intent viewIntent = new Intent(getApplicationContext(), mostrar.class);
					startActivityForResult(viewIntent, 3);
					
				}
	            break;
	        case R.id.optSubirArchivo:
	        	{
	        		try
	        		{
	        		
	        			dbH = new DBHelper(getApplicationContext(),Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
	        			SQLiteDatabase bd = dbH.getReadableDatabase();
	        			// getPath gives the file path of the database that this helper opened.
	        			String ruta = bd.getPath();
	        	        
	        	        if(func.subirArchivo(ruta, telephonyManager.getDeviceId()))
	        	        {
	        	        	func.alert(getString(R.string.msg_ok_file_upload));
	        	        }
	        	        else
	        	        {
	        	        	func.alert(getString(R.string.msg_error_file_upload));
	        	        }
	        		
	        		}
	        		catch(Exception e)
	        		{
	        			e.printStackTrace();
	        			if(Constants.isDebuggable)
		        		{
		        			func.alert(e.getMessage());
		        		}
		        		else
		        		{
		        			func.alert(getString(R.string.msg_error_file_upload)); 
		        		}
	        			//Tras un error al subir se abre la vista de registros
	        			Intent viewIntent = new Intent(getApplicationContext(), mostrar.class);
	        			startActivityForResult(viewIntent, 3);
	        		}
	        	}
	        	break;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    return true;
	}

	/**
	 * Lists the type names the upload loop distinguishes; that loop compares strings, not these
	 * constants.
	 */
	enum types
	{
		INTEGER,
		INT,
		TEXT,
		REAL,
		NULL
	}

}
