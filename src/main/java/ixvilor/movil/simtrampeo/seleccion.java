/*
 * Screen for picking a trap location and starting a record for it, either from a scanned QR code
 * or from a list of nearby locations. setDefaults runs on create, resume and return from the
 * review screen: it reopens the database, asks for GPS updates and resets the labels and shared
 * values. MyLocationListener then writes each fix into the shared Constants.SYS_VALUES array,
 * queries nearby points and fills the list. A list tap or a successful scan opens registro with a
 * "method" extra saying which of the two paths was used. onPause removes the GPS listener.
 */
package ixvilor.movil.simtrampeo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Arrays;

public class seleccion extends Activity
{
	int[] ids;
	TextView lblInfoTop;
	Context cntxt;
	String[] datos;
	/**
	 * Rows built by func.fillList for the current list; a tapped row's first column is parsed as
	 * the location id.
	 */
	String[][] arr;
	FuncionesGenerales func;
	DBHelper dbH;
	DecimalFormat format = new DecimalFormat("#.#####"), format2 = new DecimalFormat("#.##"), format3 = new DecimalFormat("#,###,###.##");
	public boolean qrRead = false, hasGPS = false;
	/**
	 * onProviderDisabled resets accuracy to the same 10000 that it starts at, and checkAccuracy
	 * compares it with Constants.MIN_ACCURACY.
	 */
	float accuracy = 10000, QR_Lat = 0, QR_Lon = 0;
	boolean hasAccuracy = false;
	ListView lv;
	LocationManager mlocManager;
	LocationListener mlocListener;
	/**
	 * Keys looked up in Constants.SYS_FIELDS; the index found is the slot in the parallel
	 * Constants.SYS_VALUES array.
	 */
	String nomLatitud = "latitud", nomLongitud = "longitud", nomAccuracy = "accuracy", nomDistancia = "distancia_qr", nomIdentif = "trampa_id";
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);
			// Lifts StrictMode limits on this thread, since database work such as func.updateTable
			// runs directly on the UI thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			setContentView(R.layout.seleccion);
			cntxt = this;
			func = new FuncionesGenerales(cntxt);
			// Without an IMEI the screen closes
			if(func.getIMEI() == null) {finish(); return;}
			setDefaults();
		}
		catch (Exception ex){ex.printStackTrace();}
	}
	
	@Override
	protected void onResume() 
	{
		try
		{
			super.onResume();
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			// On a fresh launch onCreate is followed by onResume, so the layout is set and
			// setDefaults runs twice.
			setContentView(R.layout.seleccion);
			cntxt = this;
			func = new FuncionesGenerales(cntxt);
			if(func.getIMEI() == null) {finish(); return;}
			setDefaults();
		}
		catch (Exception ex){ex.printStackTrace();}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Sin pantalla no se escucha el GPS; onResume lo vuelve a pedir
		if(mlocListener != null) mlocManager.removeUpdates(mlocListener);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.seleccion, menu);
		return true;
	}

	private void subirDatos()
	{
		Intent viewIntent = new Intent(getApplicationContext(),SubirDatos.class);
		startActivityForResult(viewIntent, 2);
	}
	
	private void revision()
	{
		Intent viewIntent = new Intent(getApplicationContext(),mostrar.class);
		startActivityForResult(viewIntent, 3);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		try
		{
			// Upload and review are started for a result, but onActivityResult acts only on the
			// review's request code 3.
			switch (item.getItemId()) 
			{
				case R.id.optSubir:
					subirDatos();
					return true;
				case R.id.optRevisar:
					revision();
					return true;
				case R.id.optActualizarUbicaciones:
					try
					{
						// The table is refreshed first so that the count read next reflects the
						// new rows.
						func.updateTable(Constants.cat_ubicaciones_name,true);
						TextView tvi = (TextView) findViewById(R.id.lblUbicInfo);
						Cursor c = dbH.getCountFromTable(Constants.cat_ubicaciones_name, true);
						int cuenta = 0;
						if (c.moveToFirst()) cuenta = c.getInt(0);
						c.close();
			    		tvi.setText(getString(R.string.lblUbicInfo,cuenta));	
						return true;
					}
					catch (Exception ex){ex.printStackTrace();}
					// After a caught failure the break leads to the final super call instead of
					// returning true.
					break;
				case R.id.optAbout:
					func.showAbout(cntxt);
					break;
					
				case R.id.optSalir:
					finish();
					// finish alone would leave the process alive; killing it ends the whole app.
					android.os.Process.killProcess(android.os.Process.myPid());
					return true;
				default:
					return super.onOptionsItemSelected(item);
			}
		}
		catch (Exception ex){ex.printStackTrace();}
		return super.onOptionsItemSelected(item);
	}
	
	public class MyLocationListener implements LocationListener 
  	{
		@Override
		public void onLocationChanged(Location loc) 
		{
			try
			{
				// hasGPS comes from isProviderEnabled in setDefaults and is updated by
				// onProviderEnabled and onProviderDisabled.
				if(hasGPS)
				{
					TextView txtLat = (TextView) findViewById(R.id.txtLat);
					TextView txtLon = (TextView) findViewById(R.id.txtLon);
					TextView txtPrec = (TextView) findViewById(R.id.txtAcc);
					txtLat.setText(format.format(loc.getLatitude())); 
					txtLon.setText(format.format(loc.getLongitude())); 
					txtPrec.setText(format.format(loc.getAccuracy()));
					accuracy = loc.getAccuracy();
					checkAccuracy();
					
					//Puntos cercanos
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)] = String.valueOf(loc.getLongitude());	
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)] = String.valueOf(loc.getLatitude());
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)] = String.valueOf(loc.getAccuracy());
					// getNearlyPoints takes latitude first, while fillList below takes longitude
					// first.
					Cursor c = dbH.getNearlyPoints(Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]), Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]));

					lv = (ListView) findViewById(R.id.listPoints);
					lv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					
					if(c.moveToFirst())
					{
						arr = func.fillList(c,lv,Float.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]),Float.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]));
						// A new listener is set on each fix, and it reads the field arr at tap
						// time, so row i always maps to the most recent list.
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
						{
							public void onItemClick(AdapterView<?> parent, View view, int i, long l) 
							{
								iniciarConSeleccion(Integer.valueOf(arr[i][0]));
							}
						});	
					}
					else lv.setAdapter(null);
					c.close();
				}
				else func.setMsg(getString(R.string.msg_GPS_activado));
			}
			catch (Exception ex){ex.printStackTrace();}
		}
	
		@Override
		public void onProviderDisabled(String provider)
		{
			func.alert(getString(R.string.msg_habilitar_GPS));
			func.setMsg(getString(R.string.msg_habilitar_GPS),lblInfoTop);
			// Accuracy goes back to 10000 so a stale fix can't count as precise once GPS returns.
			hasGPS = false; hasAccuracy = false; accuracy = 10000;
			habilitar(false);
			noGPS();
		}
	
		@Override
		public void onProviderEnabled(String provider)
		{
			// hasAccuracy stays false until the next fix passes through checkAccuracy.
			hasAccuracy = false; hasGPS = true;
			func.alert(getString(R.string.msg_GPS_activado));
			func.setMsg(getString(R.string.msg_GPS_activado),lblInfoTop);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras){}
  	}
	
	private void noGPS()
	{
		TextView txtLat = (TextView) findViewById(R.id.txtLat);
		TextView txtLon = (TextView) findViewById(R.id.txtLon);
		TextView txtAcc = (TextView) findViewById(R.id.txtAcc);
		txtLat.setText(""); txtLon.setText(""); txtAcc.setText(""); 	
		
		lv = (ListView) findViewById(R.id.listPoints);
		lv.setAdapter(null);
	}

    private void habilitar(boolean ac)
    {
    }
    public void fnLeerQR(View view)
    {
    	Intent viewIntent = new Intent("com.google.zxing.client.android.SCAN");
		try 
		{
			// If no app handles the scan intent, the exception sends the user to a store search
			// for a scanner app.
			startActivityForResult(viewIntent, 1);
    	} 
		catch (Exception e) 
		{
			func.alert(getString(R.string.msg_error_no_lector));
    		String url = "market://search?q=barcode%20scanner%20zxing%20team";
    		Intent viewIntent1 = new Intent("android.intent.action.VIEW", Uri.parse(url));
    		startActivity(viewIntent1);
    	}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
   	{
    	lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
   		super.onActivityResult(requestCode, resultCode, data);
		// Any returning activity clears the QR flag.
		qrRead = false;
 		switch(requestCode) 
 		{
        	case 1:
        		if (resultCode == RESULT_OK) 
        		{
        			// Concatenating with "" turns a missing SCAN_RESULT into the text "null"
        			// rather than a null reference.
        			String barCodeContent = ""+ data.getStringExtra("SCAN_RESULT");
        			iniciarConQR(barCodeContent);
        		} 
        		break;
        	case 3:
	        	setDefaults();
	        	break;
	        default:
        		break;
       	}
   	}
    
    public void iniciarConQR(String qrContent)
    {
    	// registro reads "method" to decide whether to use the "qr" extra or the "id_ubic" extra.
    	Intent i = new Intent(getApplicationContext(),registro.class);
    	i.putExtra("method", "qr");
    	i.putExtra("qr", qrContent);
    	startActivity(i);
    }
    
    public void iniciarConSeleccion(int id)
    {
    	Intent i = new Intent(getApplicationContext(),registro.class);
    	i.putExtra("method", "list");
    	i.putExtra("id_ubic", id);
    	startActivity(i);
    }

   	private void checkAccuracy()
   	{
   		// For example, with MIN_ACCURACY at 10 a fix of 8 m passes and one of 25 m fails; when
   		// qrRead is false the label still asks for a QR read.
   		if(accuracy <= Constants.MIN_ACCURACY)
   		{
   			habilitar(true); 
   			if(!qrRead) 
   			{
   				func.setMsg(getString(R.string.msg_esperando_lectura_QR2),lblInfoTop);
   				habilitar(false);
   			}
   			else func.setMsg(getString(R.string.msg_listo),lblInfoTop);
   			hasAccuracy = true;
   		}
   		else
   		{
   			hasAccuracy = false;
   			habilitar(false); 
   			// Only an empty, "ready" or "GPS activated" message is replaced, so warnings such as
   			// the enable-GPS prompt stay visible.
   			String textoActual = lblInfoTop.getText().toString();
   			if(textoActual.equals("") || textoActual.equals(getString(R.string.msg_listo)) || textoActual.equals(getString(R.string.msg_GPS_activado))) func.setMsg(getString(R.string.msg_precision),lblInfoTop);
   		}		
   	}

	
    private void setDefaults()
    {
		try 
		{
			cntxt = this;
			func = new FuncionesGenerales(cntxt);
			// setDefaults runs repeatedly, so the previous helper is closed before a new one
			// replaces it.
			if(dbH != null) dbH.close();
			dbH = new DBHelper(getApplicationContext(),Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
			
	    	// GPS
	    	mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    	// setDefaults runs from onCreate, onResume and after returning from the review screen;
	    	// registering the same listener again only renews its request, and onPause removes it.
	    	if(mlocListener == null) mlocListener = new MyLocationListener();
	    	mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
	    	noGPS();
	    	// Set after noGPS clears the fields, so the first fix only fills them if the provider
	    	// is on.
	    	if(mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) hasGPS = true; else hasGPS = false;
	    	
	    	//Limpiamos TextView de informacion
			lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
			//Inicializamos valores
			QR_Lat = 0; QR_Lon = 0;
			qrRead = false;
			func.setMsg(getString(R.string.msg_esperando_lectura_QR2),lblInfoTop);
			
			//Info del contador para ubicaciones
			if(Constants.cat_ubicaciones)
			{
				Cursor c = dbH.selectFromTabla(Constants.cat_ubicaciones_name);	
				if(c.moveToFirst())
				{
				}
				c.close();
			}
			// Shows how many location rows are stored, the same count the update-locations menu
			// refreshes.
			TextView tvi = (TextView) findViewById(R.id.lblUbicInfo);
			Cursor c = dbH.getCountFromTable(Constants.cat_ubicaciones_name, true);
			int cuenta = 0;
			if (c.moveToFirst()) cuenta = c.getInt(0);
			c.close();
    		tvi.setText(getString(R.string.lblUbicInfo,cuenta));	
    			
    		//Valores por default
	    	func.setDefaults();
	    	// Fetched again after func.setDefaults so that checkAccuracy writes to the label of
	    	// the current layout.
	    	lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
	    	hasAccuracy = false;
	    	checkAccuracy();
	    	
	    	//Valores de sistema
	    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    	// The device id and an id of "-1" are stored in the shared array for later screens to
	    	// read.
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("imei")] = telephonyManager.getDeviceId();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = "-1";
    		
    		//Configuramos lista
    		noGPS(); 
    		
    		//Información para subida de datos
    		func.setNumeroDeLineas();
		}
		catch (Exception ex){ex.printStackTrace();}
    }
}
