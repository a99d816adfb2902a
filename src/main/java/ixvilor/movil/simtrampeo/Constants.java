/*
 * Holds app-wide settings and shared static state: server endpoint URLs built from HOST and the
 * controller name, the SQL that creates the registros table and its upgrade copy, QR field
 * indices, search distances and fixed-size parameter arrays. Fields that are not final, such as
 * the last-location values and the QR_ strings, are plain statics, so any class can overwrite them
 * and every reader sees the change. The private constructor stops instances being made.
 */
package ixvilor.movil.simtrampeo;

import android.location.LocationManager;

// Define all variables that will
// have same values in all classes
public final class Constants {
  public static final String SYS_APP_NAME = "SIMTRAMPEO";
  
  public final static int SYS_PARAM_DEFAULT_NUMBER = 10 ;
  public final static int SYS_PARAM_NUMBER = 16 ;
  public final static String SYS_CONTROLLER_NAME = "simtrampeo";
  public final static String HOST = "app-server.example";
  public final static String SYS_URL = "https://"+HOST+"/android.php/"+SYS_CONTROLLER_NAME+"/guardaRegistro";
  public final static String SYS_URL_UF = "https://"+HOST+"/android.php/"+SYS_CONTROLLER_NAME+"/upload_file";
  public final static String SYS_URL_UPDTABLE = "https://"+HOST+"/android.php/"+SYS_CONTROLLER_NAME+"/updateTable";
  public final static String SYS_URL_UPDTABLEUBIC= "https://"+HOST+"/android.php/"+SYS_CONTROLLER_NAME+"/updateTableUbic";
  public final static int numeroDeCatalogos = 0 ;
  public static int numeroDeLineas = 6 ;
  public static int numeroDeRegistros = 60;
  public static boolean registrosObligados = true;
  public static final Float MIN_ACCURACY = 20.0F;

  /**
   * Distances in meters. DBHelper.getNearlyPoints divides each by 111000 to get a half-width in
   * degrees, so 200.0 gives about 0.0018 degrees on each side of a point.
   */
  public static double distLat = 200.0;
  public static double distLon = 200.0;
  public static long mTimeInterval = 10 * 1000;
  
  public static double lastLatitud = -9999.0;
  public static double lastLongitud = -9999.0;
  public static double lastAccuracy = -9999.0;
  
  public final static double minSuperficie = 0.0001;
  public final static double maxSuperficie = 800.0;
  public final static String GPSProv = LocationManager.GPS_PROVIDER;
public final static String SQLITE_DB_NAME = "db_simtrampeo";
  public final static int SQLITE_DB_VERSION = 2;
  /**
   * Same columns in the same order as CreateQry, but for table registros2. DBHelper.onUpgrade
   * creates this table and copies registros into it with SELECT *, which matches columns by
   * position, so the two column lists must stay identical and in the same order.
   */
  public final static String CreateQry2 = "CREATE TABLE IF NOT EXISTS registros2" + 
      "(id integer primary key autoincrement," + 
      "imei text," + 
      "fecha text," + 
      "fechaHora text," + 
      "longitud real," + 
      "latitud real," + 
      "accuracy real," + 
      "distancia_qr real," + 
      "updated text," + 
      "status int," + 
      "trampa_id int," + 
      "fecha_instalacion text," + 
      "fecha_inspeccion text," + 
      "captura real," + 
      "longitud_rev real," + 
      "latitud_rev real)";

  public final static String CreateQry = "CREATE TABLE IF NOT EXISTS registros" + 
      "(id integer primary key autoincrement," + 
      "imei text," + 
      "fecha text," + 
      "fechaHora text," + 
      "longitud real," + 
      "latitud real," + 
      "accuracy real," + 
      "distancia_qr real," + 
      "updated text," + 
      "status int," + 
      "trampa_id int," + 
      "fecha_instalacion text," + 
      "fecha_inspeccion text," + 
      "captura real," + 
      "longitud_rev real," + 
      "latitud_rev real)";

  public final static String SYS_db_NAME ="simtrampeo";
  /**
   * Empty here. DBHelper reads its own static DB_CATALOGOS, not this array.
   */
  public final static String[] DB_CATALOGOS = {};
  public final static String tabla_registros = "registros";
  public final static String campo_fecha = "fecha";
  

  /**
   * Indices of fields within a QR record. Index 2 has no constant.
   */
  public final static int qrIDPosition         = 0;
  public final static int qrNamePosition       = 1;
  public final static int qrLatPosition        = 3;
  public final static int qrLonPosition        = 4;
  public final static int qrPlagaIdPosition    = 5;
  public final static int qrPlagaPosition      = 6;  
  public static float     QR_Lat;
  public static float     QR_Lon;
  public static String    QR_Name = "";
  public static String    QR_Plaga = "";
  public static String    QR_Plaga_id = "";
  public static String    Instalacion = "";
  public static String    FechaInstalacion = "";
  public static String    captura_id = "";
  
  /**
   * Name of the table DBHelper creates when cat_ubicaciones is true, and which getNearlyPoints
   * searches by its x and y columns.
   */
  public static String cat_ubicaciones_name = "trampas" ;
  public static boolean cat_ubicaciones = true ;

  /**
   * Each of the three arrays has SYS_PARAM_NUMBER (16) slots, all null until filled. final fixes
   * only the array reference, so the elements can still be changed.
   */
  public static final String[] SYS_FIELDS = new String[SYS_PARAM_NUMBER];

  public static final String[] SYS_VALUES = new String[SYS_PARAM_NUMBER];

  public static final String[] SYS_TYPES = new String[SYS_PARAM_NUMBER];

  public static boolean isDebuggable = false;

  private Constants() {}
  
}
