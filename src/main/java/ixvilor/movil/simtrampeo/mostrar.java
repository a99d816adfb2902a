/*
 * Shows the local SQLite tables as HTML tables inside a WebView, with a spinner choosing which
 * table. A selection calls getTableInfo, which maps the entry's position in R.array.mostrar_array
 * to a query, turns the cursor into HTML through FuncionesGenerales and hands the result to
 * setHTMLVal. For records, a date-range panel is shown, and its button runs fnGenerar with a
 * BETWEEN clause. Page scripts can call andrDelete through the 'Android' bridge to set a record to
 * status 0 and reload the current table.
 */
package ixvilor.movil.simtrampeo;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class mostrar extends Activity {
  Context cntxt;
  Spinner cbo;
  FuncionesGenerales func;
  WebView wv;
  DBHelper dbH;
  /**
   * CSS placed before every generated table; the c_ cell classes are named after status labels
   * such as those produced by getRegistrosQuery.
   */
  String style = "<style type = 'text/css'>" +
        "*{color:white;text-align:center;}" +
        "table, th, td{border:1px solid white; border-collapse: collapse;}" +
        "table th{font: bold 15px tahoma; background-color: #EAEAEA; color: black;}" +
        "tr.par{background-color: #666666;}" +
        "tr.non{background-color: transparent;}" +
        
        "td.c_Enviado{background-color:green;font-weight:bold;}" +
        "td.c_Eliminado{background-color:red;font-weight:bold;}" +
        "td.c_Pendiente{background-color:#14A9FF;font-weight:bold;}" +
        "td.c_Por_enviar{background-color:#DAE444;color:#E48144;font-weight:bold;}" +
        
        
        "</style>";
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try
    {
      
      //Permite operaciones en el hilo principal
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);

      super.onCreate(savedInstanceState);
      setContentView(R.layout.mostrar);
      setDefaults();
        
      // finish does not stop onCreate, so the debug alert below can still run after it.
      if (func.getIMEI() == null)
          finish();
      
      if(Constants.isDebuggable)
      	func.alert("Modo depuracion");
      
    } 
    catch (Exception e)
    {
      e.printStackTrace();

    }
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      return true;
  }
  
  /**
   * Must run after setContentView because it looks up the spinner and the WebView. Attaching the
   * adapter lets the spinner report its initial selection, which replaces the empty page loaded at
   * the end.
   */
  private void setDefaults() {
  	cntxt = this;
  	func = new FuncionesGenerales(cntxt);
      dbH = new DBHelper(getApplicationContext(),Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
      cbo = (Spinner)findViewById(R.id.cboTablas);
      wv = (WebView)findViewById(R.id.wbv);
      //configurar arreglo del cbo

      ArrayAdapter<CharSequence> adapter = 
          ArrayAdapter.createFromResource
          (this, R.array.mostrar_array, android.R.layout.simple_spinner_item);
      adapter.setDropDownViewResource
          (android.R.layout.simple_spinner_dropdown_item);
      cbo.setAdapter(adapter);
      
      //Configurar evento onItemSelected
      AdapterView.OnItemSelectedListener oL = new AdapterView.OnItemSelectedListener() {


          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position,
                                     long id) {

              // getTableInfo matches the selected item's text back to its position in the array.
              setHTMLVal(wv,getTableInfo(cbo.getSelectedItem().toString()));

          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {

          }
      };
      cbo.setOnItemSelectedListener( oL );
      setHTMLVal(wv, "<html></html>");
  }

  /**
   * Reconfigures the WebView on every call, then loads a placeholder and right away replaces it
   * with the given HTML.
   */
  public void setHTMLVal(final WebView wb, String _htmlCode) {
      try {
          wb.setWebViewClient(new WebViewClient());
          wb.setWebChromeClient(new WebChromeClient());
          // Exposes WebAppInterface to page scripts as window.Android, so they can call
          // Android.andrDelete(id).
          wb.addJavascriptInterface(new WebAppInterface(), "Android");
          //Render por software a partir del API 11
          if(func.getAPIVersion() >= Build.VERSION_CODES.HONEYCOMB)
            wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

          //Web settings
          wb.getSettings().setJavaScriptEnabled(true);

          //Importantes para que muestre la página al ancho del navegador...
          wb.getSettings().setLoadWithOverviewMode(true);
          wb.getSettings().setUseWideViewPort(true);
          wb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

          wb.setBackgroundColor(getResources().getColor(android.R.color.transparent));
          wb.setVerticalScrollBarEnabled(true);
          //Para el Zoom...
          wb.getSettings().setSupportZoom(true);
          wb.getSettings().setBuiltInZoomControls(true);


          wb.loadDataWithBaseURL(null, "<html><body>Cargando...<body></html>", "text/html", "utf-8", null);
          wb.loadDataWithBaseURL(null, _htmlCode, "text/html", "utf-8", null);
          wb.refreshDrawableState();
      } catch (Exception e) {
          e.printStackTrace();
          func.alert("Hubo un error al mostrar los datos");
      }
  }


  public class WebAppInterface {
      WebAppInterface() {
      }

      @JavascriptInterface
      public void andrDelete(final int ind) {

          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  List<NameValuePair> estado = new ArrayList<NameValuePair>();
                  estado.add(new BasicNameValuePair("status", "0"));
                  dbH.modificar(ind, estado);
                  // Reloads the table the spinner currently shows, so the new status label
                  // appears.
                  setHTMLVal(wv, getTableInfo(cbo.getSelectedItem().toString()));
              }
          });

      }


  }

  /**
   * Shows or hides the date panel; when showing it, fills start and end with
   * dbH.getDateLimit("min") and ("max").
   */
  private void mostrarFiltroFecha(boolean st)
  {
  	int visibilidad = st? View.VISIBLE:View.GONE;
  	View v = findViewById(R.id.divFechas);
  	v.setVisibility(visibilidad);
  	
  	if(st)
  	{
  	
  		DateDisplayPicker dd = (DateDisplayPicker) findViewById(R.id.txtInicio);
  		dd.setText(dbH.getDateLimit("min"));
  		
  		dd = (DateDisplayPicker) findViewById(R.id.txtFin);
  		dd.setText(dbH.getDateLimit("max"));
  		
  	}
  	
  }
  
  /**
   * Button handler: only when validaFecha accepts both dates, it reruns the records query limited
   * to fecha between them. BETWEEN includes both end dates.
   */
  public void fnGenerar( View v )
  {
  	
  	String ini = ((TextView)findViewById( R.id.txtInicio )).getText().toString();
  	String fin = ((TextView)findViewById( R.id.txtFin )).getText().toString();
  	
  	if( func.validaFecha( ini, fin ) )
  	{
  		String qry = getRegistrosQuery( " AND fecha BETWEEN '" + ini + "' AND '" + fin + "'" );
  		
  		Cursor c = dbH.getCursorFromQuery(qry);
  		
  		String _html = func.getHTMLTableFromCursor( c, style, "Status" );
  		setHTMLVal(wv, _html);
  	}
  }

  /**
   * Joins each record to the locations catalog by trampa_id and falls back to '(id) ' plus the
   * trap id when no location matches. It also turns status codes into labels, e.g. 2 becomes 'Por
   * enviar', while unknown codes show as the raw value. The filter follows WHERE 1 = 1, so it must
   * begin with AND.
   */
  private String getRegistrosQuery(String filter)
  {
  	String tbl = "registros";
  	String ubic = Constants.cat_ubicaciones_name;
  	
  	return " SELECT " +
  			" t.id,  " + 
  			" t.longitud as Lon,  " + 
  			" t.latitud as Lat,  " +
  			//Usando el CASE de sqlite
  			" CASE WHEN u.name IS NOT NULL THEN u.name ELSE '(id) ' || t.trampa_id END as Ubic,  " + 
  			" t.fechaHora as Fecha,  " +
  			" t.fecha_instalacion as Instalación,  " +
	  	 " CASE WHEN t.fecha_inspeccion is null then '- - ' " +
	  	 " else " +
	  	 "	t.fecha_inspeccion " +
	  	 " end as Inspección,  " +
  			" t.captura as Capturas,  " +
  			" CASE WHEN t.status = 0 THEN 'Eliminado' WHEN t.status = 1 THEN 'Enviado' WHEN t.status = 2 THEN 'Por enviar' WHEN t.status = 3 THEN 'Por revisar' ELSE t.status END as Status " +
  			" FROM " +
  			" " + tbl + " t " +
  			" LEFT JOIN " +
  			" " + ubic + "  u " +
  			" ON t.trampa_id = u.id " + 
  			" WHERE 1 = 1 " + filter;
  			
  			
  }
  
  /**
   * Index 0 shows records with the date panel, and index 1 shows traps sorted by name (ORDER BY
   * 2). Any other text, including one missing from the array (index -1), is passed to
   * getCursorCatalogo as a catalog name. Errors raise an alert and return an empty string.
   */
  private String getTableInfo(String val) 
  {
      try {
      	
	        String[] opt = getResources().getStringArray(R.array.mostrar_array);
            
	        String ret = "";
	        dbH = new DBHelper(getApplicationContext(),Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
	        
	        switch(Arrays.asList(opt).indexOf(val))
	        {
	        
		        case 0://Registros
		        {
		        	String qry = getRegistrosQuery("");
		        	Cursor c = dbH.getCursorFromQuery(qry);
		    		
		    		ret = func.getHTMLTableFromCursor(c, style, "Status",true);
		    		
		    		mostrarFiltroFecha(true);
		    		
		        }
		        break;
		        case 1: //Trampas
		        {

		        	mostrarFiltroFecha(false);
		        	
		        	Cursor c = dbH.getCursorFromQuery(
		        			"SELECT id as id, name as Trampa, x as 'Long.', y as 'Lat.',plaga_id, plaga FROM " + Constants.cat_ubicaciones_name + " ORDER BY 2 ASC ");
		    		ret = func.getHTMLTableFromCursor(c, style, true);
		        }
		        break;
		        
		        default: //Caso por defecto
		        {
		        	
		        	mostrarFiltroFecha(false);

		        	Cursor c = dbH.getCursorCatalogo(val);
		    		ret = func.getHTMLTableFromCursor(c, style);
		        }
		        
	        }
	          return ret;
      }
      catch(Exception e)
      {
          e.printStackTrace();
          func.alert("Hubo un error al mostrar los datos");
          return "";
      }

  }

}
