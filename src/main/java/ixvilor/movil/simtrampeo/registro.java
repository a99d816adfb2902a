/*
 * Records a visit to a field trap. It listens to the GPS provider and identifies the trap either
 * from scanned QR text or from a location row picked in a list. It then saves either an
 * installation record or an inspection record with a capture count. Location fixes arrive in
 * MyLocationListener, which writes latitude, longitude and accuracy into the shared
 * Constants.SYS_VALUES array (positions looked up by name in Constants.SYS_FIELDS), refreshes the
 * distance to the trap and enables the inputs once accuracy reaches Constants.MIN_ACCURACY. The
 * save buttons run a validation method and then write through DBHelper; an inspection is also
 * posted to Constants.SYS_URL when online. setDefaults must run before a trap is loaded, because
 * it creates dbH, registers the listener and resets the screen and flags.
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
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saving is gated by four flags that together describe the screen state: hasGPS (provider
 * enabled), hasGPSLock (a fix arrived since the last reset), hasAccuracy (last fix within
 * Constants.MIN_ACCURACY) and qrRead (a trap was loaded and shown).
 */
public class registro extends Activity {
    RelativeLayout RL;

    /**
     * Helper that is rebuilt with this activity as context in onCreate, onResume and setDefaults,
     * so it always refers to the current instance.
     */
    FuncionesGenerales func;
    /**
     * Created in setDefaults; insertaLocal replaces it with a fresh instance before it updates the
     * status after a server reply.
     */
    DBHelper dbH;
    WebView wbv;
    String _htmlval;
    Context cntxt;
    EditText edit;
    Spinner cbo;
    Button btnGlobal;
    TextView lblInfoTop, lblInfoBottom, txtDistancia, txtVal1, txtVal2, txtVal3, txtVal4, txtVal5, txtVal6;
    ToggleButton sw;
    LocationManager mlocManager;
    LocationListener mlocListener;
    /**
     * Both patterns are replaced in setDefaults by versions with a fixed '.' decimal separator,
     * and format there keeps only four decimals, so these initial objects only apply before
     * setDefaults runs.
     */
    DecimalFormat format = new DecimalFormat("#.#####");
    DecimalFormat format2 =  new DecimalFormat("#.##");
    /**
     * qrRead becomes true only after getQRParams or setDefaultsSel has loaded a trap and
     * setTopInfo has returned true; onActivityResult and setDefaults clear it.
     */
    public boolean qrRead = false, hasGPS=false, hasGPSLock=false;
    /**
     * Starts at 10000 and is put back to 10000 when the provider is disabled, so checkAccuracy
     * keeps failing until a new fix reports a value within Constants.MIN_ACCURACY.
     */
    float accuracy=10000.0F;
    int plaga_id;
    String QR_Name="", QR_Campo="";
    float   QR_Lat=0, QR_Lon=0, QR_Superf=0;
    int     QR_Zona=0;
    String  QR_ZonaName="";

    /**
     * Set only in checkAccuracy when a fix is accurate enough; cleared by setDefaults and by both
     * provider callbacks.
     */
    boolean hasAccuracy=false;

    /**
     * Records which intent extra loaded the trap, "qr" or "list"; it stays null when the screen
     * opened without extras.
     */
    String init_method;

    /**
     * Names of SYS_FIELDS entries this screen reads and writes. Every lookup is
     * Arrays.asList(SYS_FIELDS).indexOf(name), so a name absent from SYS_FIELDS gives -1 and an
     * ArrayIndexOutOfBoundsException, which the surrounding try blocks catch.
     */
    String nomLatitud="latitud", nomLongitud="longitud",
           nomAccuracy="accuracy", nomDistancia="distancia_qr",
           nomIdentif="trampa_id";

    /**
     * Holds the result of func.checkIfExists from setTopInfo; -1 means no matching record was
     * found.
     */
    long ID_REGISTRO=-1;

    /**
     * Used for the distance to the trap, with the default locale's symbols; for example 1234.567
     * metres is shown as 1,234.57 in a locale that uses ',' for grouping and '.' for decimals.
     */
    DecimalFormat format3 = new DecimalFormat("#,###,###.##");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The thread policy is loosened before anything else, so the database calls and
            // func.getJSONFromUrl that run directly on the UI thread later in this activity are
            // not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            super.onCreate(savedInstanceState);
            cntxt=this;
            func = new FuncionesGenerales(cntxt);
            setContentView(R.layout.activity_registro);

            if(Constants.isDebuggable)
                func.alert("Modo depuracion");

            // When func.getIMEI returns null the activity closes before any location listener is
            // registered, so onPause has nothing to remove.
            if(func.getIMEI()==null) {
                finish();
                return;
            }

            // Must come before the extras are read: it creates dbH, which both setDefaultsQR and
            // setDefaultsSel query.
            setDefaults();

            // "qr" passes the raw scanned text under "qr", and "list" passes a catalog location id
            // under "id_ubic". Any other value leaves the screen waiting for a scan. A bundle
            // without "method" makes compareTo throw a NullPointerException, which the catch below
            // logs.
            Bundle extras = getIntent().getExtras();
            if(extras!=null){
                String method = extras.getString("method");

                if(method.compareTo("qr")==0) {
                    init_method="qr";
                    setDefaultsQR(extras.getString("qr"));
                }else if(method.compareTo("list")==0) {
                    init_method = "list";
                    setDefaultsSel(extras.getInt("id_ubic"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(Constants.isDebuggable)
                func.alert(e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        // Android calls onResume after onCreate on first launch as well, so on start the whole
        // setup runs twice. After the scanner returns, onActivityResult runs before this method,
        // and the extras it stores make this method reload the trap that was just scanned.
        try {
            //NO TOCAR ESTA SECCION
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            //FIN NO TOCAR
            super.onResume();
            cntxt=this;
            func = new FuncionesGenerales(cntxt);
            // Inflating the layout again resets every view to its layout defaults, which is why
            // setDefaults and the trap loaders must run again after it.
            setContentView(R.layout.activity_registro);

            if(Constants.isDebuggable)
                func.alert("Modo depuracion");

            if(func.getIMEI()==null) {
                finish();
                return;
            }

            // Registers mlocListener again through requestLocationUpdates, undoing the
            // removeUpdates that onPause performed.
            setDefaults();

            Bundle extras = getIntent().getExtras();
            if(extras!=null){
                String method = extras.getString("method");

                if(method.compareTo("qr")==0) {
                    init_method="qr";
                    setDefaultsQR(extras.getString("qr"));
                }else if(method.compareTo("list")==0) {
                    init_method = "list";
                    setDefaultsSel(extras.getInt("id_ubic"));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            if(Constants.isDebuggable)
                func.alert(e.getMessage());
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sin pantalla no se escucha el GPS; onResume lo vuelve a pedir
        if(mlocListener!=null)
            mlocManager.removeUpdates(mlocListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registro, menu);
        return true;
    }

    /**
     * Clears only the three coordinate labels; the last fix stays in SYS_VALUES and is still used
     * by hasAllGPSValues and compareLastValues.
     */
    public void noGPS(){
        TextView txtLat=(TextView)findViewById(R.id.txtLat);
        TextView txtLon=(TextView)findViewById(R.id.txtLon);
        TextView txtAcc=(TextView)findViewById(R.id.txtAcc);
        txtLat.setText("");
        txtLon.setText("");
        txtAcc.setText("");
    }

    /**
     * Created once in setDefaults and reused, so onPause can unregister the same object that was
     * registered.
     */
    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            try{
                // Any fix sets both flags, whatever its accuracy; whether saving is allowed
                // depends on checkAccuracy below.
                hasGPS=true;
                hasGPSLock=true;

                TextView txtLat = (TextView)findViewById(R.id.txtLat);
                TextView txtLon = (TextView)findViewById(R.id.txtLon);
                TextView txtPrec = (TextView)findViewById(R.id.txtAcc);
                txtLat.setText(format.format(loc.getLatitude()));
                txtLon.setText(format.format(loc.getLongitude()));
                txtPrec.setText(format.format(loc.getAccuracy()));

                // Location.getAccuracy is in metres and is compared with Constants.MIN_ACCURACY in
                // checkAccuracy.
                accuracy = loc.getAccuracy();

                checkAccuracy();

                // Stored as full-precision text from String.valueOf, not the rounded text shown on
                // screen; compareLastValues and hasAllGPSValues compare this text.
                Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]=String.valueOf(loc.getLatitude());
                Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]=String.valueOf(loc.getLongitude());
                Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)]=String.valueOf(loc.getAccuracy());


                // The distance needs the trap coordinates in Constants.QR_Lat and
                // Constants.QR_Lon, which exist only after a trap has been loaded.
                if(qrRead)
                    getDistance(txtDistancia);

            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Resets every GPS flag and restores accuracy to 10000, so after the provider is
            // enabled again the inputs stay disabled until a fresh accurate fix arrives.
            func.alert( getString(R.string.msg_habilitar_GPS));
            func.setMsg(getString(R.string.msg_habilitar_GPS), lblInfoTop, lblInfoBottom);

            hasGPS=false;
            hasGPSLock=false;
            accuracy=10000.0F;
            hasAccuracy=false;
            habilitar(false);
            noGPS();
        }

        @Override
        public void onProviderEnabled(String provider) {
            // hasAccuracy is cleared and hasGPSLock is left as it was, so the controls are enabled
            // again only when onLocationChanged runs checkAccuracy with a new fix.
            hasAccuracy=false;
            hasGPS=true;
            func.alert(getString(R.string.msg_GPS_activado));
            if(qrRead) {
                if(hasAccuracy) {
                    func.setMsg("", lblInfoTop, lblInfoBottom);
                    habilitar(true);
                }else{
                    func.setMsg(getString(R.string.edo_esperando_precision), lblInfoTop, lblInfoBottom);
                    habilitar(false);
                }
            }else{
                func.setMsg(getString(R.string.msg_esperando_lectura_QR), lblInfoTop, lblInfoBottom);
                habilitar(false);
            }

        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Takes a snapshot of the saved fix into Constants.lastLatitud, lastLongitud and lastAccuracy,
     * so compareLastValues can refuse a second save from an unchanged position. If the text cannot
     * be parsed, the exception is logged and the previous snapshot is kept.
     */
    private void setLastValues(){
        try{
            Constants.lastLatitud   =Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]);
            Constants.lastLongitud  =Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]);
            Constants.lastAccuracy  =Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)]);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true when any of the three stored texts differs from the text form of its snapshot.
     * When a record has just been saved and no new fix has arrived, all three match, this returns
     * false and the validators refuse with msg_esperando_cambios.
     */
    private boolean compareLastValues() {
        if(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].compareTo(String.valueOf(Constants.lastLatitud))!=0 ||
                Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].compareTo(String.valueOf(Constants.lastLongitud))!=0 ||
                Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].compareTo(String.valueOf(Constants.lastAccuracy))!=0){
            return true;
        }else{
            return  false;
        }
    }

    /**
     * Each of latitude, longitude and accuracy must be neither empty nor exactly "0". The test
     * compares text only, so a value written as "0.0" passes.
     */
    private boolean hasAllGPSValues() {
        if(
                (
                        (Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].compareTo("")!=0) &&
                        (Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].compareTo("0")!=0)
                ) && (
                        (Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].compareTo("")!=0) &&
                        (Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].compareTo("0")!=0)
                ) && (
                        (Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].compareTo("")!=0) &&
                        (Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].compareTo("0")!=0)
                )
        ){
            return true;
        }
        return false;
    }

    /**
     * Does nothing until both GPS flags are set, because it parses the current fix out of
     * SYS_VALUES.
     */
    private void getDistance(View v){
        if(hasGPS && hasGPSLock){

            Location loc_qr=new Location("QR");
            loc_qr.setLongitude(Constants.QR_Lon);
            loc_qr.setLatitude(Constants.QR_Lat);

            Location loc_gps=new Location("GPS");
            loc_gps.setLongitude(Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]));
            loc_gps.setLatitude(Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]));

            txtVal3 = (TextView)v;
            // bearingTo gives degrees east of true north from the phone towards the trap;
            // func.getOrien turns that number into the direction text shown.
            float bear = loc_gps.bearingTo(loc_qr);
            String orien = func.getOrien(bear);


            // distanceTo is in metres. A distance of 12.345 m is shown as "12.35 m. | Dir: "
            // followed by the direction, and the unrounded float text goes into distancia_qr.
            txtVal3.setText( format3.format( (loc_gps.distanceTo(loc_qr)) ) + " m. | Dir: " + orien);
            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomDistancia)]=String.valueOf(loc_gps.distanceTo(loc_qr));
        }
    }

    /**
     * An accuracy equal to Constants.MIN_ACCURACY counts as good enough. Until a trap is loaded
     * the controls are enabled and then disabled again at once, so only the message changes.
     */
    private void checkAccuracy(){
        if(accuracy<=Constants.MIN_ACCURACY){
            hasAccuracy=true;
            habilitar(true);
            if(!qrRead){
                func.setMsg(getString(R.string.msg_esperando_lectura_QR), lblInfoTop, lblInfoBottom);
                habilitar(false);
            }else{
                func.setMsg(getString(R.string.msg_listo), lblInfoTop, lblInfoBottom);
            }
        }else{
            hasAccuracy=false;
            habilitar(false);
            // Overwrites the label only when it is empty or shows the ready message, so a more
            // specific prompt such as the wait-for-QR message stays visible.
            if(lblInfoTop.getText().toString().equals("") || lblInfoTop.getText().toString().equals(getString(R.string.msg_listo)))
                func.setMsg(getString(R.string.msg_precision), lblInfoTop, lblInfoBottom);
        }
    }

    /**
     * Request code 1 is the only one onActivityResult handles. When no installed app handles the
     * scan action, startActivityForResult throws, and the user is sent to an app store search for
     * a scanner instead.
     */
    public void fnLeerQR(View view) {
        // Con esto lanzamos el QR del celular
        Intent viewIntent = new Intent("com.google.zxing.client.android.SCAN");
        try{
            startActivityForResult(viewIntent, 1);
        }catch(Exception e){
            func.alert(getString(R.string.msg_error_no_lector));
            String url = "market://search?q=barcode%20scanner%20zxing%20team";
            Intent viewIntent2 = new Intent("android.intent.action.VIEW",
                    Uri.parse(url));
            startActivity(viewIntent2);
        }
    }

    public void fnGuardar(View v){
      // Inspection save: validation first, then an update of the installation row and an upload
      // attempt.
      if (validateAndSetValues(true))
                guardarLocalYEnLinea();
    }

    public void fnGuardarInstalacion(View v){
        // Installation save: the same GPS and QR checks, then a new local row with status "3".
        if (validateAndSetValuesInstalación(true))
            insertaLocalInstalacion();
    }

    /**
     * Request codes 2 and 3 are not handled by onActivityResult, but it still clears qrRead when
     * these screens return; onResume then reloads the trap from the intent extras.
     */
    private void subirDatos(){
        Intent viewIntent = new Intent(getApplicationContext(),SubirDatos.class);
        startActivityForResult(viewIntent,2);
    }

    private void revision(){
        Intent viewIntent = new Intent(getApplicationContext(),mostrar.class);
        startActivityForResult(viewIntent,3);
    }

    /**
     * Exceptions from insertaLocal are logged here; insertaLocal also catches its own.
     */
    public void guardarLocalYEnLinea() {
        try{
            insertaLocal();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public  void insertaLocalInstalacion() {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // All three timestamps are taken from separate new Date() calls at save time;
            // fechaHora and updated use the same pattern.
            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new Date()).toString();
            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
            // Status "3" is the same code that setTopInfo passes to func.checkIfExists.
            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")] = "3";

            // Starts at 1, so SYS_FIELDS[0] and its value are never passed to dbH.insertar; every
            // other field is sent in array order.
            for (int i = 1; i < Constants.SYS_FIELDS.length; i++) {
                params.add(new BasicNameValuePair(Constants.SYS_FIELDS[i], Constants.SYS_VALUES[i]));
            }

            // A result above zero counts as success; the fix snapshot is then taken so the same
            // position cannot be saved twice, the screen is reset and the activity closes.
            if (dbH.insertar(params, true) > 0) {
                func.alert(getString(R.string.msg_insertado_local));
                func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
                setLastValues();
                func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
                setDefaults();
                finish();
            } else {
                func.alert(getString(R.string.msg_error_insertar));
                func.setMsg(getString(R.string.msg_error_insertar), lblInfoTop, lblInfoBottom);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (Constants.isDebuggable)
                func.alert(e.getMessage());
        }
    }

    public void insertaLocal() {
        try{

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Status "2" marks an inspection stored locally; it becomes "1" only after the server
            // accepts the upload below.
            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")] = "2";


            // Copies the current fix into longitud_rev and latitud_rev, so the row keeps both the
            // installation position and the inspection position.
            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("longitud_rev")] = Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("longitud")];
            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("latitud_rev")] = Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("latitud")];

            params.add(new BasicNameValuePair("status", Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")]));
            params.add(new BasicNameValuePair("fecha_inspeccion", Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha_inspeccion")]));
            params.add(new BasicNameValuePair("captura", Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("captura")]));
            params.add(new BasicNameValuePair("longitud_rev", Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("longitud_rev")]));
            params.add(new BasicNameValuePair("latitud_rev", Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("latitud_rev")]));

            // Updates only the five columns in params on the row whose id is Constants.captura_id,
            // which the trap loaders set when they find an installation. A non-numeric id makes
            // parseInt throw, and the outer catch handles it.
            if(dbH.modificar(Integer.parseInt(Constants.captura_id), params)){
                func.alert( getString(R.string.msg_insertado_local));
                func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
                setLastValues();
                // The full row is read back so the upload carries every stored column, including
                // the ones written at installation; the local id is sent both as "id" and as
                // "id_bd_cel".
                if(func.isOnline()){
                            List<NameValuePair> params3 = new ArrayList<NameValuePair>();
                            Cursor cu = dbH.selectRecordFromID("registros", Constants.captura_id);
                            cu.moveToFirst();

                            params3.add(new BasicNameValuePair("id", cu.getString(cu.getColumnIndex("id"))));
                            params3.add(new BasicNameValuePair("imei", cu.getString(cu.getColumnIndex("imei"))));
                            params3.add(new BasicNameValuePair("fecha", cu.getString(cu.getColumnIndex("fecha"))));
                            params3.add(new BasicNameValuePair("fechaHora", cu.getString(cu.getColumnIndex("fechaHora"))));
                            params3.add(new BasicNameValuePair("longitud", cu.getString(cu.getColumnIndex("longitud"))));
                            params3.add(new BasicNameValuePair("latitud", cu.getString(cu.getColumnIndex("latitud"))));
                            params3.add(new BasicNameValuePair("accuracy", cu.getString(cu.getColumnIndex("accuracy"))));
                            params3.add(new BasicNameValuePair("updated", cu.getString(cu.getColumnIndex("updated"))));
                            params3.add(new BasicNameValuePair("status", cu.getString(cu.getColumnIndex("status"))));
                            params3.add(new BasicNameValuePair("distancia_qr", cu.getString(cu.getColumnIndex("distancia_qr"))));
                            params3.add(new BasicNameValuePair("trampa_id", cu.getString(cu.getColumnIndex("trampa_id"))));
                            params3.add(new BasicNameValuePair("fecha_instalacion", cu.getString(cu.getColumnIndex("fecha_instalacion"))));
                            params3.add(new BasicNameValuePair("fecha_inspeccion", cu.getString(cu.getColumnIndex("fecha_inspeccion"))));
                            params3.add(new BasicNameValuePair("captura", cu.getString(cu.getColumnIndex("captura"))));
                            params3.add(new BasicNameValuePair("longitud_rev", cu.getString(cu.getColumnIndex("longitud_rev"))));
                            params3.add(new BasicNameValuePair("latitud_rev", cu.getString(cu.getColumnIndex("latitud_rev"))));
                            params3.add(new BasicNameValuePair("id_bd_cel", cu.getString(cu.getColumnIndex("id"))));
                            cu.close();

                            // Only a reply with success equal to 1 and msg exactly "Insertado"
                            // counts as accepted. A null or any other reply leaves the row at
                            // status "2", shows msg_error_no_linea and still closes the screen.
                            JSONObject res = null;
                            try {
                                if (func.isOnline())
                                    res = func.getJSONFromUrl(Constants.SYS_URL, params3);
                                //Revisar que el estado sea 1 y que el mensaje devuelto sea "Insertado"
                                if (res != null && res.has("success") && !res.isNull("success")
                                        && res.getInt("success") == 1
                                        && res.has("msg") && !res.isNull("msg")
                                        && res.getString("msg").compareTo("Insertado") == 0) {
                                    //actualizamos BD local
                                    dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
                                    // Only the status column is changed, from "2" to "1".
                                    List<NameValuePair> params2 = new ArrayList<NameValuePair>();

                                    params2.add(new BasicNameValuePair("status", "1"));

                                    if (dbH.modificar(Integer.parseInt(Constants.captura_id), params2)) {
                                        func.alert(getString(R.string.msg_insertado_linea));
                                        func.setMsg(getString(R.string.msg_insertado_linea), lblInfoTop, lblInfoBottom);
                                        setDefaults();
                                        finish();
                                    } else {
                                        func.alert(getString(R.string.msg_error_act_status));
                                        func.setMsg(getString(R.string.msg_error_act_status), lblInfoTop, lblInfoBottom);
                                    }
                                } else {
                                    func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
                                    setDefaults();
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                }else{
                    // Offline: the row stays at status "2" and the activity closes.
                    func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
                    setDefaults();
                    finish();
                }
            }
            else{
                func.alert(getString(R.string.msg_error_insertar));
                func.setMsg(getString(R.string.msg_error_insertar), lblInfoTop, lblInfoBottom);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(Constants.isDebuggable)
                func.alert(e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The labels are rebound because this callback runs before onResume inflates the layout
        // again.
        lblInfoTop=(TextView)findViewById(R.id.lblInfoTop);
        lblInfoBottom=(TextView)findViewById(R.id.lblInfoBottom);

        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every result, including a cancelled scan; onResume then reloads whatever
        // trap the intent extras still describe.
        qrRead=false;
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    setDefaults();
                    // Appending "" turns a missing extra into the text "null" instead of a null
                    // reference.
                    String barCodeContent = data.getStringExtra("SCAN_RESULT") + "";
                    // setDefaults runs first, so any trap loaded before the scan is cleared even
                    // when the new text cannot be parsed.
                    qrRead=getQRParams(barCodeContent);
                    // onResume rebuilds the screen from the intent: it keeps the trap just read
                    if(qrRead)
                        getIntent().putExtra("method", "qr").putExtra("qr", barCodeContent);
                }
                break;
        }
    }

    /**
     * The scanned text is split on '&', and the fields are read at the positions set by
     * Constants.qrIDPosition and the other qr*Position constants. A position beyond the number of
     * parts, or a non-numeric coordinate, throws; the catch logs it and false is returned.
     */
    private boolean getQRParams(String barCodeContent){
        lblInfoTop=(TextView)findViewById(R.id.lblInfoTop);
        lblInfoBottom=(TextView)findViewById(R.id.lblInfoBottom);

        try{
            String[] partes = barCodeContent.split("&");

            if(partes.length>0)
                if(func.isNumeric(partes[Constants.qrIDPosition]) && partes[Constants.qrIDPosition].compareTo("")!=0) {

                    Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)] = partes[Constants.qrIDPosition];
                    Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new Date()).toString();
                    // An id of "-1" marks the record as new until setTopInfo finds an existing
                    // one.
                    Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]="-1";

                    Constants.QR_Lat  =Float.valueOf(partes[Constants.qrLatPosition]);
                    Constants.QR_Lon  =Float.valueOf(partes[Constants.qrLonPosition]);
                    Constants.QR_Name = partes[Constants.qrNamePosition];
                    Constants.QR_Plaga= partes[Constants.qrPlagaPosition];
                    Constants.QR_Plaga_id= partes[Constants.qrPlagaIdPosition];

                    // Looks for an installation of this trap, passing today's date and the date
                    // fifteen days earlier from menosdias. A matching row switches the screen to
                    // inspection mode; no row switches it to installation mode.
                    Cursor c1 = dbH.checarInstalacion("registros",partes[Constants.qrIDPosition],DateFormat.format("yyyy-MM-dd", new Date()).toString(), menosdias());

                    if(c1.moveToFirst()){
                        Constants.Instalacion="1";
                        Constants.FechaInstalacion="La fecha de instalación de la trampa fue el día " + c1.getString(c1.getColumnIndex("fecha_instalacion"));
                        Constants.captura_id = c1.getString(c1.getColumnIndex("id"));
                        TextView tv = (TextView)findViewById(R.id.tvCapturas);
                        // Pest id "2" changes the label and lets the field accept decimals; in
                        // every other case only the label changes and the input type is left as it
                        // was.
                        if(Constants.QR_Plaga_id.equals("2")) {
                            tv.setText("Adultos/Pulg2 :");
                            ((EditText)findViewById(R.id.txtCapturas)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        }else
                            tv.setText("Capturas :");
                        mostrar_captura();
                    }else{
                        Constants.Instalacion="0";
                        Constants.FechaInstalacion="";
                        Constants.captura_id="0";
                        mostrar_instalacion();
                    }
                    c1.close();

                    // qrRead follows the result of setTopInfo, which returns false only when it
                    // throws.
                    if(setTopInfo()){
                        qrRead=true;
                        return true;
                    }else{
                        qrRead=false;
                        return false;
                    }

                }else
                    return false;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the same checks in the same order as validateAndSetValues, but asks for no capture
     * count. The first failing check shows its message and stops.
     */
    private boolean validateAndSetValuesInstalación(boolean registro1){

        if(!hasGPS){
            func.alert(getString(R.string.msg_habilitar_GPS));
            return false;
        }

        if(!hasGPSLock){
            func.alert(getString(R.string.msg_esperando_posicion));
            return false;

        }

        if(!hasAllGPSValues()){
            func.alert(getString(R.string.msg_esperando_posicion));
            return false;
        }

        if(!qrRead){
            func.alert(getString(R.string.msg_error_no_QR));
            return false;
        }

        // A second installation from the same unchanged fix is refused until the position or the
        // accuracy changes.
        if(!compareLastValues()){
            func.alert(getString(R.string.msg_esperando_cambios));
            return false;
        }

        if(!hasAccuracy){
            func.alert(getString(R.string.msg_precision));
            return false;
        }

        // The installation date is taken at validation time, just before insertaLocalInstalacion
        // stores it.
        Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha_instalacion")]=DateFormat.format("yyyy-MM-dd", new Date()).toString();

        return true;
    }

    private boolean validateAndSetValues(boolean registro1){

        if(!hasGPS){
            func.alert(getString(R.string.msg_habilitar_GPS));
            return false;
        }

        if(!hasGPSLock){
            func.alert(getString(R.string.msg_esperando_posicion));
            return false;

        }

        if(!hasAllGPSValues()){
            func.alert(getString(R.string.msg_esperando_posicion));
            return false;
        }

        if(!qrRead){
            func.alert(getString(R.string.msg_error_no_QR));
            return false;
        }

        if(!compareLastValues()){
            func.alert(getString(R.string.msg_esperando_cambios));
            return false;
        }

        if(!hasAccuracy){
            func.alert(getString(R.string.msg_precision));
            return false;
        }


            // The same message is shown for an empty, non-numeric or out-of-range count.
            String msg = getString(R.string.msg_valida_4), indx="captura";
            EditText txtBox = (EditText) findViewById(R.id.txtCapturas);
            String str = txtBox.getText().toString();

            if(!func.isNotEmpty(str, msg)){
                txtBox.requestFocus();
                return false;
            }
            if(!func.isNumeric(str)){
                func.alert(msg);
                txtBox.requestFocus();
                return false;
            }
            // The count is checked against the range 0 to 1000 by func.validaRango and is then
            // stored as typed; the parsed number is not kept.
            if(!func.validaRango(Float.valueOf(str), msg, 0, 1000)){
                txtBox.requestFocus();
                return false;
            }
            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)]=str;

            indx="fecha_inspeccion";
            // The inspection date is taken at validation time, just before insertaLocal copies it
            // into the row.
            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)]=DateFormat.format("yyyy-MM-dd", new Date()).toString();
            return true;

    }

    /**
     * Puts back the same "0" that setDefaults writes into the capture field.
     */
    private void clearTextBox()
    {
        EditText txtMain = (EditText) findViewById(R.id.txtCapturas);
        txtMain.setText("0");
    }

    /**
     * When updating the locations throws, the break falls through to the super call at the end,
     * just as the About item does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.optSubir:
                    subirDatos();
                    return true;
                case R.id.optRevisar:
                    revision();
                    return true;
                case R.id.optActualizarUbicaciones:
                    try {
                        func.updateTable(Constants.cat_ubicaciones_name, true);
                        return true;
                    }catch(Exception e){
                        e.printStackTrace();
                        break;
                    }
                case R.id.optAbout:
                    func.showAbout(cntxt);
                    break;
                case R.id.optSalir:
                    // The process is killed right after finish, so anything still pending in this
                    // process ends with it.
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Enables or disables the capture field and both save buttons together. Their visibility is
     * set apart from this by mostrar_captura and mostrar_instalacion. Views are looked up on each
     * call, so this always acts on the layout inflated last.
     */
    public void habilitar(boolean ac ){
        try{
            ((EditText) findViewById(R.id.txtCapturas)).setClickable(ac);
            ((EditText) findViewById(R.id.txtCapturas)).setEnabled(ac);

            ((Button) findViewById(R.id.btn_guardar_instalacion)).setClickable(ac);
            ((Button) findViewById(R.id.btn_guardar_instalacion)).setEnabled(ac);

            ((Button) findViewById(R.id.btnGlobal)).setClickable(ac);
            ((Button) findViewById(R.id.btnGlobal)).setEnabled(ac);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void setDefaults(){
        try{
            cntxt=this;
            func = new FuncionesGenerales(cntxt);
            dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);

            // Updates are requested from the GPS provider with a minimum time and distance of
            // zero, so every fix is delivered. Registering the same listener again replaces its
            // previous request instead of adding another one.
            mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if(mlocListener==null)
                mlocListener = new MyLocationListener();
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,mlocListener);

            // hasGPS follows the provider setting, while hasGPSLock is cleared further down, so a
            // new fix must arrive after every reset before saving is allowed.
            if(!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                hasGPS=false;
            else
                hasGPS=true;

            // The decimal separator is fixed to '.', so coordinates are shown with a point even in
            // locales that use a comma.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');

            format = new DecimalFormat("#.####", otherSymbols);
            format2= new DecimalFormat("#.##", otherSymbols);

            func.setDefaults();
            lblInfoTop=(TextView)findViewById(R.id.lblInfoTop);
            lblInfoBottom=(TextView)findViewById(R.id.lblInfoBottom);
            hasAccuracy=false;
            // Uses the accuracy field, which is not reset here, so an earlier fix's accuracy can
            // set hasAccuracy again; this runs before qrRead is cleared below.
            checkAccuracy();

            btnGlobal=(Button)findViewById(R.id.btnGlobal);

            ((TextView)findViewById(R.id.txtVal1)).setText("---");
            ((TextView)findViewById(R.id.txtVal2)).setText("---");
            ((TextView)findViewById(R.id.txtVal3)).setText("---");
            ((TextView)findViewById(R.id.txtVal4)).setText("---");
            ((TextView)findViewById(R.id.txtVal5)).setText("---");

            // The distance goes to txtVal4; setTopInfo binds the same view again after it loads a
            // trap.
            txtDistancia=(TextView)findViewById(R.id.txtVal4);

            // The device id and the new-record marker "-1" are written again on every reset.
            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("imei")]=func.getIMEI();
            Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]="-1";

            EditText et = ((EditText)findViewById(R.id.txtCapturas));
            // The field stays disabled until checkAccuracy or setTopInfo enables it through
            // habilitar.
            et.setText("0");
            et.setEnabled(false);
            et.clearFocus();

            hasGPSLock=false;
            qrRead=false;

            // This message replaces whatever checkAccuracy showed above, since no trap is loaded
            // at this point.
            func.setMsg(getString(R.string.msg_esperando_lectura_QR), lblInfoTop, lblInfoBottom);

            /*=== Evitar que aparezca el teclado al abrir los programas ===*/
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        }catch(Exception e){
            e.printStackTrace();
            habilitar(false);
        }
    }

    /**
     * The payload is parsed exactly as after a live scan; on failure only an alert is shown and
     * the screen stays in its reset state.
     */
    private void setDefaultsQR(String qr){
        if(!getQRParams(qr)){
            func.alert(getString(R.string.msg_error_QR));
        }
    }

    /**
     * Loads a trap from the location catalog instead of from a QR payload: column y becomes the
     * latitude and x the longitude. It returns true only when the row exists and setTopInfo
     * succeeds; the finally block closes the catalog cursor on every path.
     */
    private boolean setDefaultsSel(int ubic_id){
        Cursor c = dbH.selectRecordFromID(Constants.cat_ubicaciones_name,String.valueOf(ubic_id));
        try{

            if(c.moveToFirst()){
                Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)]=(String.valueOf(ubic_id));
                Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new Date()).toString();
                Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]="-1";

                Constants.QR_Lat  =c.getFloat(c.getColumnIndex("y"));
                Constants.QR_Lon  =c.getFloat(c.getColumnIndex("x"));
                Constants.QR_Name = c.getString(c.getColumnIndex("name"));
                Constants.QR_Plaga= c.getString(c.getColumnIndex("plaga"));
                Constants.QR_Plaga_id= c.getString(c.getColumnIndex("plaga_id"));

                // Uses the same fifteen-day lookup as the QR path.
                Cursor c1 = dbH.checarInstalacion("registros",String.valueOf(ubic_id),DateFormat.format("yyyy-MM-dd", new Date()).toString(), menosdias());

                if(c1.moveToFirst()){
                    Constants.Instalacion="1";
                    Constants.FechaInstalacion="La fecha de instalación de la trampa fue el día " + c1.getString(c1.getColumnIndex("fecha_instalacion"));
                    Constants.captura_id = c1.getString(c1.getColumnIndex("id"));
                    TextView tv = (TextView)findViewById(R.id.tvCapturas);
                    if(Constants.QR_Plaga_id.equals("2")) {
                        tv.setText("Adultos/Pulg2 :");
                        ((EditText)findViewById(R.id.txtCapturas)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }else
                        tv.setText("Capturas :");
                    mostrar_captura();
                }else{
                    Constants.Instalacion="0";
                    // Unlike the QR path, which leaves this text empty, this path explains the
                    // seven-day period that follows installation.
                    Constants.FechaInstalacion="Después de la instalación tendrá 7 días para poder revisar esta trampa";
                    Constants.captura_id="0";
                    mostrar_instalacion();
                }
                c1.close();

                if(setTopInfo())
                    qrRead=true;
                else {
                    qrRead = false;
                    return false;
                }
            }else{
                func.alert(getString(R.string.msg_error_ubicacion));
                qrRead=false;
                return false;
            }

        }catch (Exception e){
            e.printStackTrace();
            qrRead=false;
            habilitar(false);
            return false;
        }finally{
            if(c!=null)
                c.close();
        }
        return true;

    }

    /**
     * Returns the date fifteen calendar days before today in yyyy-MM-dd form, with Calendar.add
     * handling month and year boundaries; the date is also printed to standard output.
     */
    public String menosdias(){

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -15);
        System.out.println(cal.getTime());

        return DateFormat.format("yyyy-MM-dd",cal.getTime()).toString();
    }

    /**
     * Inspection mode: only the installation button is hidden, and the capture field and the
     * inspection button stay as laid out.
     */
    public void mostrar_captura(){
        ((Button) findViewById(R.id.btn_guardar_instalacion)).setVisibility(View.GONE);
    }

    /**
     * Installation mode: the capture block and the inspection button are hidden, so only the
     * installation save remains.
     */
    public void mostrar_instalacion(){

        View v = findViewById(R.id.llCaptura);
        v.setVisibility(View.GONE);
        View v1 = findViewById(R.id.btnGlobal);
        v1.setVisibility(View.GONE);
    }
    /**
     * Shows the loaded trap's name, pest, coordinates and today's date. It sets the controls and
     * the status message from the current GPS flags and looks for an existing status "3" record
     * for this trap and date. It returns false only when an exception is thrown.
     */
    private boolean setTopInfo(){
        try {

            // Zero coordinates only raise an alert; loading continues and the distance is then
            // measured to that point.
            if(Constants.QR_Lat==0 || Constants.QR_Lon==0){
                func.alert("Latitud y/o Longitud erronea en QR");
            }
            txtVal1 = (TextView )findViewById(R.id.txtVal1);
            txtVal2 = (TextView )findViewById(R.id.txtVal2);
            txtVal3 = (TextView )findViewById(R.id.txtVal3);
            txtVal4 = (TextView )findViewById(R.id.txtVal4);
            txtVal5 = (TextView )findViewById(R.id.txtVal5);
            txtVal6 = (TextView )findViewById(R.id.lbl_actividad);


            txtVal1.setText(Constants.QR_Name);
            txtVal2.setText(Constants.QR_Plaga);
            // The coordinates are shown longitude first, as "( lon, lat )".
            txtVal3.setText("( " + format.format(Constants.QR_Lon) + ", " + format.format(Constants.QR_Lat) + " )") ;
            txtVal5.setText(DateFormat.format("yyyy-MM-dd", new Date()).toString());
            txtVal6.setText(Constants.FechaInstalacion);

            txtDistancia = txtVal4;
            // The distance is refreshed at once when a fix already exists; otherwise it waits for
            // onLocationChanged.
            if (hasGPS && hasGPSLock) {

                getDistance(txtDistancia);
                if (!hasAccuracy) {
                    habilitar(false);
                    func.setMsg(getString(R.string.msg_precision), lblInfoTop, lblInfoBottom);
                } else {
                    habilitar(true);
                    func.setMsg(getString(R.string.msg_listo), lblInfoTop, lblInfoBottom);
                }
            } else {
                habilitar(false);
                if(!hasGPS) {
                    func.setMsg(getString(R.string.msg_habilitar_GPS), lblInfoTop, lblInfoBottom);
                }else {
                    func.setMsg(getString(R.string.msg_esperando_posicion), lblInfoTop, lblInfoBottom);
                }
            }


            // Looks for a record with the stored date, this trap id and status "3". When one is
            // found, its id replaces the "-1" new-record marker in SYS_VALUES.
            int main_id = func.checkIfExists(dbH, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")], Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)],"3");
            ID_REGISTRO = main_id;

            if (main_id != -1) {
                Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = String.valueOf(main_id);
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
