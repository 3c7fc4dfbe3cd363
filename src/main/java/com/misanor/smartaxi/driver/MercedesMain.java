/*
 * Runs the driver's main screen for a taxi dispatch client: it shows an osmdroid map fed by a tile
 * server, keeps the driver's position current, and trades short text commands with a dispatch
 * server. Positions arrive from a bound LocationUpdatesService as local broadcasts to MyReceiver,
 * which updates the shared static Last* fields and calls send_position to report over a
 * short-lived socket. Numbered commands such as "16," or "18," go through TcpClientTask, whose
 * onProgressUpdate reads the reply's "type" field and changes the UI, the stand state or the call
 * fields. Push messages reach onPush through MeteorPushReceiver and are sorted by keyword. Most
 * state is held in static fields that static helpers, handlers and tasks share, so onCreate must
 * set context, map and the views before any of these run. Timers drive a 5 s push watchdog, a 30 s
 * last-calls refresh, a 30 s GPS check and a 60 s position check.
 */
package com.misanor.smartaxi.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Of the implemented callbacks, onPush and onStateChanged come from DeaconObserver, onItemSelected
 * serves the destination spinner and onGpsStatusChanged counts fix satellites; onInit and the
 * error, disconnect and reconnect callbacks do nothing.
 */
public class MercedesMain extends Activity implements DeaconObserver, TextToSpeech.OnInitListener, AdapterView.OnItemSelectedListener, GpsStatus.Listener {


    private static final String DEBUG_TAG = "misanor.";
    public static final String PREFS_NAME = "com.misanor.smartaxi.driver.xml";
    /**
     * Holds the last trimmed push payload so onPush can drop a repeat of it; each incoming push
     * schedules a reset of this field to "" five seconds later.
     */
    public static String LastRecMessage = "";

    public static TableLayout TableCalls;

    public static SharedPreferences settings;
    public static SharedPreferences.Editor editor;

    /**
     * Time in milliseconds of the last position report; send_position measures its throttle
     * interval from it, and setstand also resets it when it sends its own report.
     */
    static long lastsend;
    //Constant for Filter method
    static final float ALPHA = 0.15f;
    public String Destination;
    public Intent MyLoc;
    WebView webView;
    MyPhoneStateListener MyListener;
    TelephonyManager Tell;
    /**
     * Location manager set in getGPS; the exit paths call removeUpdates on it with pendingIntent.
     */
    LocationManager lms;
    public static String Routing_App;
    static long Lastpoly;
    static long Lastmaprefresh;
    public static String Call_ID;
    public static String Call_Name;
    public static String Call_Address;
    public static String Call_No;
    public static String Call_Area;
    public static String Call_Destination;
    public static String Call_Comments;
    public static String Call_Lat;
    public static String Call_Lng;
    public static String Call_Phone;
    public static String Call_Zone;
    /**
     * Set to the current time whenever a type 16 reply fills the call fields.
     */
    public static long Call_Time;
    public static String Call_Isfree;
    /**
     * Call id taken from a GoToCall push with the keyword removed; ready() sends it back in the
     * "38," report when the driver becomes free again.
     */
    static String Go_Call_ID;
    static String poly_from;
    static String poly_to;
    /**
     * True after the server confirms a stand in a type 18 or type 21 reply; set false when the
     * server refuses or penalises, or when the driver switches to hired.
     */
    static boolean instand;
    static FileOutputStream fOut;
    /**
     * 0 while free and 1 while hired; it is the fourth field of every position report, after taxi,
     * encoded position and speed.
     */
    public static int inuse;
    public static String imei;
    boolean mUpdatesRequested;
    SharedPreferences.Editor mEditor;
    SharedPreferences mPrefs;
    private static DatabaseHelper2 dbHelper2;
    public static TableLayout table1;
    public static TableRow row1;
    public static String signal;
    static TextView Customer_Data;
    static TextView Customer_Data_Com;
    static LinearLayout layonboard;
    public Button battery;
    TextView batttext;
    public static String name;
    public static String phone;
    public static Timer timer;
    Intent[] explicitIntents;
    public static ImageView car;
    public static ImageView center_car;
    static Context context;
    /**
     * A new Track is created for each accepted call in accept_call.
     */
    public static Track customertrack;
    /**
     * Starts with placeholder coordinates and is replaced by getLastKnownLocation results in
     * getGPS and by each broadcast in MyReceiver; getLastKnownLocation can return null, so this
     * can be null until the first broadcast.
     */
    public static Location LastLocation = new Location("Thessaloniki");
    static Location LastCameraUpdate = new Location("Thessaloniki");
    /**
     * Gate for update_map: while false the map is not re-centred or rotated. It is cleared in
     * onPause, when a stand is confirmed and on exit, and set by onResume, center_map, accept_call
     * and ready.
     */
    static boolean refreshmapall = true;
    static Button stand;
    static Button onboard;
    static String screen_density = "";
    /**
     * Set by a GoToCall push; when the driver next switches to free, ready() sends the "38,"
     * report with pickup and current coordinates and then clears it.
     */
    static boolean fromcall = false;
    /**
     * Pickup coordinates as strings, with "0" meaning unset; key_onboard fills them from the
     * current position and GoToCall fills them from the saved call.
     */
    static String customerlat = "0";
    static String customerlng = "0";
    TextView gpstext;
    Button connection;
    public static boolean batt_isCharging;
    public static int batt_percent = 0;
    /**
     * Number of satellites used in the last GPS fix, recounted on every GPS status event;
     * PositionTimer treats zero as a GPS fault.
     */
    static int sumgps = 0;
    public static String reg_id = "driver";
    public static Runnable t;
    public PowerManager pm;
    public static MediaPlayer mMediaPlayer;
    PowerManager.WakeLock wl;

    public static String LastCallID = "";
    public static int last_video = 0;
    static IMapController mapController;
    /**
     * Current position as two polyline-style encoded numbers, latitude then longitude; it is the
     * position field in position reports and in several commands. send_logout overwrites it with
     * "0".
     */
    public static String encoded_points;
    /**
     * Last location from MyReceiver; it stays null until the first broadcast, and StandSet,
     * send_position and show_customer read it.
     */
    public static Location lastloc;
    static Button online;
    private DownloadManager dm;
    PendingIntent pendingIntent;
    private long enqueue;
    TextView onlineTaxis;
    TextView LastTaxi1Taxi;
    TextView LastTaxi1Zone;
    TextView LastTaxi2Taxi;
    TextView LastTaxi2Zone;
    TextView LastTaxi3Taxi;
    TextView LastTaxi3Zone;
    long lastrefmap;
    static String LastLat = "0";
    static String LastLng = "0";
    static String LastSpeed = "0";
    static String LastHead = "0";

    LinearLayout linearallcalls;
    /**
     * 1 turns on the leave-stand distance check in send_position; a type 21 reply sets it, and
     * ready(), a refused stand or a penalty clears it.
     */
    static int standset = 0;
    /**
     * Anchor of the leave-stand check; 0 means not yet captured, so send_position takes the next
     * location as the anchor.
     */
    static double standlat = 0;
    static double standlng = 0;
    /**
     * True while the web panel is hidden; every panel method flips it, so it must match the
     * panel's visibility.
     */
    static Boolean showmap = false;
    /**
     * Counts position reports attempted since the last ten-report check; each udp_send task
     * increments it before it connects.
     */
    static int udp_send = 0;
    /**
     * Counts position reports whose reply was exactly "1" in the same window.
     */
    static int udp_response = 0;

    /**
     * Host for map tiles, commands, position reports, the calls page and the push server;
     * pushServerAddress copies it when the activity is constructed.
     */
    public static String server_tcp = "203.0.113.10";
    public static String server_routing = "203.0.113.20";
    /**
     * Command port shared by TcpClientTask, TcpClientTaskStands and LeaveStandTask; the last-calls
     * and position tasks use their own fixed ports.
     */
    public static Integer server_port1 = 9732;
    public static String AppVersion = "";
    public static String taxi;
    public static String taxinow = "DEMO";

    final int defaultFlag = 65536;
    /**
     * Handler that recolours the connection indicator; onStateChanged posts to it because that
     * callback may not arrive on the UI thread.
     */
    MyupdateConnection updateConnection = new MyupdateConnection();
    private LocationUpdatesService mService = null;

    /**
     * Used with bindService in onStart. Once connected, it asks the service to start location
     * updates, and the service then delivers positions as local broadcasts to MyReceiver.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mService.requestLocationUpdates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private Runnable show_toast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(MercedesMain.context, "ΠΡΟΣΟΧΗ.Είστε τιμωρημένος.", Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Runs every 60 s from position_timer, and hops to the UI thread before it touches views or
     * starts activities. send_position applies its own throttle, so this tick only guarantees a
     * report when the last one is older than the interval for the current speed.
     */
    public void PositionTimer() {
        this.runOnUiThread(new Runnable() {
            public void run() {


                MercedesMain.send_position();

                //After every ten position packets check GPS fix and server answers
                if (udp_send >= 10) {
                    // Zero satellites in the last GPS status event starts popUp with a GPS
                    // warning. The message and display time (300000 ms, five minutes) are set in
                    // popUp's static fields before the start, so they are in place when it
                    // launches.
                    if (sumgps==0){
                        Intent intent1 = new Intent("com.misanor.glyfada.driver");
                        intent1.setComponent(new ComponentName(MercedesMain.context.getPackageName(), popUp.class.getName()));
                        intent1.setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        popUp.final_message = "ΠΡΟΣΟΧΗ ΠΡΟΒΛΗΜΑ ΕΠΙΚΟΙΝΩΝΙΑΣ ΜΕ ΤΟ GPS";
                        popUp.timerss = 300000;
                        MercedesMain.context.getApplicationContext().startActivity(intent1);
                    }
                    // Because udp_send counts every attempt, including ones that never connect,
                    // ten attempts with only one "1" reply (1 < 2) trigger the server warning.
                    if (udp_response < 2) {
                        Intent intent1 = new Intent("com.misanor.glyfada.driver");
                        intent1.setComponent(new ComponentName(MercedesMain.context.getPackageName(), popUp.class.getName()));
                        intent1.setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        popUp.final_message = "ΠΡΟΣΟΧΗ ΠΡΟΒΛΗΜΑ ΕΠΙΚΟΙΝΩΝΙΑΣ ΜΕ ΤΟΝ SERVER";
                        popUp.timerss = 300000;
                        MercedesMain.context.getApplicationContext().startActivity(intent1);
                    }
                    // Both counters restart so each check looks at a fresh window of ten reports;
                    // udp_send keeps incrementing from background threads in the meantime.
                    udp_send = 0;
                    udp_response = 0;
                }


            }
        });


    }


    /**
     * Binding here and unbinding in onStop keeps the location service tied to the visible
     * lifetime; BIND_AUTO_CREATE starts the service if it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(this, LocationUpdatesService.class);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        unbindService(mServiceConnection);
        super.onStop();
    }

    /**
     * Each teardown step sits in its own try so one failure, such as a receiver already removed in
     * onPause, does not skip the later steps; the process is then killed rather than left to exit
     * normally.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(mBatInfoReceiver);
        } catch (Exception e) {
        }
        //unregister deaconservice
        try {
            myService.unregister(this);
        } catch (Exception e) {
        }

        // Cancel the pending location intent
        try {
            // Cancels the broadcast PendingIntent matching MyLoc; any exception is swallowed so
            // the wake lock release below still runs.
            PendingIntent.getBroadcast(this, 0, MyLoc, PendingIntent.FLAG_UPDATE_CURRENT).cancel();
        } catch (Exception e) {
        }

        //Release wakelocks
        try {
            wl.release();
        } catch (Exception e) {
        }
        //Kill the app
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();

    }

    /**
     * Unregistering the local receiver stops location broadcasts from reaching MyReceiver while
     * paused, so reports then come only from PositionTimer; map following is also switched off.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        try {
            unregisterReceiver(mBatInfoReceiver);
        } catch (Exception e) {
        }
        refreshmapall = false;
    }

    /**
     * Registers the battery and location receivers again to match onPause. The battery broadcast
     * is sticky, so its receiver runs straight away with the current state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            this.registerReceiver(this.mBatInfoReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception e) {
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter("com.misanor.smartaxi.driver.broadcast"));
        // onCreate stored the incoming static taxi in taxinow before it replaced taxi with the
        // saved preference; this copies that earlier value back.
        taxi = taxinow;
        refreshmapall = true;

    }


    /**
     * Only platforms older than Eclair take this branch to onBackPressed; newer ones call
     * onBackPressed themselves.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Exit confirmation. On yes, it logs out, then turns off autoReconnect and autoRestart before
     * stopping the push receiver so it does not bring itself back, stops location updates,
     * releases the wake lock and kills the process.
     */
    @Override
    public void onBackPressed() {

        final AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setCancelable(false); // This blocks the 'BACK' button
        ad.setMessage("Να τερματιστεί η εφαρμογή ?");
        ad.setButton(DialogInterface.BUTTON_POSITIVE, "ΝΑΙ", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ad.dismiss();

                send_logout();
                MercedesMain.this.unregisterReceiver(MercedesMain.this.mBatInfoReceiver);

                myService.autoReconnect = false;
                myService.autoRestart = false;
                myService.unregister(MercedesMain.this);

                myService.stop();
                //Stop update line
                refreshmapall = false;
                lms.removeUpdates(pendingIntent);
                wl.release();
                //Kill application for release memory
                android.os.Process.killProcess(android.os.Process.myPid());


            }
        });
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, "OXI", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ad.dismiss();
            }
        });
        ad.show();
    }

    /**
     * Shows a dialog that cannot be cancelled; its only button ends the VM with System.exit.
     * onCreate shows it when mock locations are allowed and the taxi is not "0".
     */
    private void buildAlertMessageMockEnable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert1 = builder.create();
        alert1.setTitle("ΠΡΟΣΟΧΗ...");
        alert1.setCancelable(false);
        alert1.setMessage("Το Mock Location είναι ενεργοποιημένο.");
        alert1.setButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int id) {
                        System.exit(0);

                    }
                });
        alert1.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.setTitle("Load Average");
        setContentView(R.layout.main);
        // The static context is what static helpers such as read_messages, show_customer and
        // send_position use for resources and starting activities, so it must be set before any of
        // them run.
        context = this;

        try {
            // Keeps the static taxi as it was before settings are read below; taxinow is the id
            // sent in almost every command.
            taxinow = taxi;
        } catch (Exception e) {
            Intent intent1 = new Intent("com.misanor.smartaxi.driver");
            intent1.setComponent(new ComponentName(MercedesMain.context.getPackageName(), splash.class.getName()));
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MercedesMain.context.getApplicationContext().startActivity(intent1);
            return;
        }

        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // AppVersion is sent back in the "26," ping answer.
        AppVersion = pInfo.versionName;

        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();
        // The saved taxi id, default ""; it picks the push channel and the stands request and is
        // checked against "0" for the mock-location test.
        taxi = settings.getString("taxi", "");
        Routing_App = settings.getString("Routing_App", "none");
        // A missing setting counts as the "Google" option; start_mireo and googlemaps compare
        // against three fixed values.
        if (Routing_App.equals("none")) {
            Routing_App = "Google";
        }


        // osmdroid base path and tile cache inside the app's files directory
        File basePath = new File(context.getFilesDir(), "osmdroid");
        basePath.mkdirs();
        File tileCache = new File(basePath, "tiles");
        tileCache.mkdirs();

        IConfigurationProvider osmConf = Configuration.getInstance();
        osmConf.setOsmdroidBasePath(basePath);
        osmConf.setOsmdroidTileCache(tileCache);
        // Tile cache capped at 100 MiB (104857600 bytes) with a trim size of 10 MiB; the long
        // literal keeps the product in long arithmetic.
        osmConf.setTileFileSystemCacheMaxBytes(100L * 1024 * 1024);
        osmConf.setTileFileSystemCacheTrimBytes(10L * 1024 * 1024);
        osmConf.setTileDownloadThreads((short) 4);
        Configuration.getInstance().setUserAgentValue("com.misanor.smartaxi.driver");


        map = findViewById(R.id.mapview);
        car = findViewById(R.id.main_car);
        // Tiles come over HTTP from the command host on port 8080.
        String TILEURL = "http://" + server_tcp + ":8080/tile/";
        // The tile source covers zoom levels 7 to 18 with 470-pixel png tiles from the single URL
        // above.
        XYTileSource aTileSource = new XYTileSource("Mapnik", 7, 18, 470, ".png", new String[]{TILEURL}, "© OpenStreetMap contributors", new TileSourcePolicy(2, 15));


        map.setTileSource(aTileSource);


        map.getController().setZoom(18.0);


        GeoPoint startPoint = new GeoPoint(39.106774, 26.556651);
        mapController = map.getController();
        // Initial centre before any location is known; getGPS and later updates move the map once
        // a position exists.
        mapController.setCenter(startPoint);

        map.setTilesScaledToDpi(false);
        map.setMapOrientation(0f);
        map.setClickable(true);
        map.setDrawingCacheEnabled(true);
        map.setMultiTouchControls(true);
        map.setBuiltInZoomControls(true);


        // Overlay added once here; clear(), clear_all and show_customer empty the overlay list.
        MapOverlay mapOverlay = new MapOverlay(context);
        map.getOverlays().add(mapOverlay);


        table1 = findViewById(R.id.tableLayout1);
        Customer_Data = findViewById(R.id.main_customerdata);
        Customer_Data_Com = findViewById(R.id.main_customerdata_com);
        battery = findViewById(R.id.btn_batt);
        batttext = findViewById(R.id.batttext);
        gpstext = findViewById(R.id.gpstext);
        stand = findViewById(R.id.btn_piatsa);


        onboard = findViewById(R.id.btn_onboard);
        layonboard = findViewById(R.id.layout_onboard);
        ((Spinner) findViewById(R.id.destination)).setOnItemSelectedListener(this);


        // A second preferences file named "SharedPreferences", separate from PREFS_NAME.
        mPrefs = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
        mUpdatesRequested = false;

        LastTaxi1Taxi = findViewById(R.id.LastCall1Taxi);
        LastTaxi2Taxi = findViewById(R.id.LastCall2Taxi);
        LastTaxi3Taxi = findViewById(R.id.LastCall3Taxi);
        LastTaxi1Zone = findViewById(R.id.LastCall1Zone);
        LastTaxi2Zone = findViewById(R.id.LastCall2Zone);
        LastTaxi3Zone = findViewById(R.id.LastCall3Zone);
        onlineTaxis = findViewById(R.id.Online);


        linearallcalls = findViewById(R.id.linearallcalls);
        connection = findViewById(R.id.connection);

        Drawable myIcon = getResources().getDrawable(R.drawable.roundedbuttongreen);

        connection.setBackgroundDrawable(myIcon);
        webView = findViewById(R.id.webView1);
        CookieManager.getInstance().setAcceptCookie(true);





        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A full wake lock is held for the activity's life; the exit paths release it, and onPush
        // swaps it briefly to wake the screen.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "lesovs:My Tag");
        wl.acquire();


        online = findViewById(R.id.main_online);

        // The screen size class comes from the root layout's tag. Only "normal" and "large" set
        // text sizes here and in the stand handlers; any other value keeps the layout defaults.
        LinearLayout linearLayout = findViewById(R.id.MainLayout);
        if (linearLayout.getTag() != null) {
            screen_density = (String) linearLayout.getTag();
        }

        Log.d("misanor", screen_density);

        if (screen_density.equalsIgnoreCase("normal")) {
            screen_density = "normal";
            stand.setTextSize(20);
            online.setTextSize(20);
        } else if (screen_density.equalsIgnoreCase("large")) {
            screen_density = "large";
            stand.setTextSize(30);
            online.setTextSize(30);
        }


        // The mock-location check is skipped for taxi "0".
        if (!taxi.equals("0")) {
            if (isMockSettingsON(context)) {
                buildAlertMessageMockEnable();
            }
        }

        //Init startup
        MercedesMain.read_messages();

        // The push channel is the taxi id read above; start_service_deacon and try_restart join
        // it.
        pushServerSubscriptionChannel = taxi;


        // onPush and show_customer write through dbHelper2, so it is created before the push
        // receiver starts.
        dbHelper2 = new DatabaseHelper2(this);
        start_service_deacon();

        // Push watchdog: every 5 s, after a 5 s delay, on the timer's thread. Timer.schedule uses
        // fixed delay, so the 1 s sleep in try_restart pushes later runs back.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {


                TimerMethod();
            }
        }, 5000, 5000);

        // Refreshes the last-calls rows every 30 s, starting 1 s after creation.
        Timer timerwebcalls = new Timer();
        timerwebcalls.schedule(new TimerTask() {
            @Override
            public void run() {


                TimerMethodWeb();
            }
        }, 1000, 30000);


        online.setText("Ελεύθερο");
        online.setBackgroundResource(R.drawable.green_button);
        stand.setBackgroundResource(R.drawable.btn_blue);

        lastsend = System.currentTimeMillis();
        lastrefmap = System.currentTimeMillis();

        Lastpoly = System.currentTimeMillis();
        Lastmaprefresh = System.currentTimeMillis();
        standlat = 0;

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Sticky broadcast, so the battery icon is filled in right away.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        //init start gps
        getGPS();

        // The web panel starts hidden, which matches showmap = true.
        linearallcalls.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        showmap = true;

        // Created here because onResume registers it and onResume always follows onCreate.
        myReceiver = new MyReceiver();


        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        // Check permissions
        if (ActivityCompat.checkSelfPermission(MercedesMain.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Set this class to listen for changes
        locManager.addGpsStatusListener(this);


        MyListener = new MyPhoneStateListener();
        Tell = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only signal-strength events are requested; MyPhoneStateListener stores them in signal.
        Tell.listen(MyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // Checks every 30 s, after a 10 s delay, that the GPS provider is still enabled.
        timergps.schedule(new TimerTask() {
            @Override
            public void run() {


                check_gps();
            }
        }, 10000, 30000);


        // Timer for position sending
        position_timer.schedule(new TimerTask() {
            @Override
            public void run() {


                PositionTimer();
            }
        }, 60000, 60000);


    }

    /**
     * Cancelled by check_gps when GPS is disabled; a cancelled Timer cannot be scheduled again.
     */
    Timer position_timer = new Timer();


    /**
     * Runs on timergps's thread. If the GPS provider is off, it cancels both periodic timers,
     * including the one running it, zeroes the satellite count, tells the server with "53,", and
     * shows a dialog whose button logs out and kills the process.
     */
    private void check_gps() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            timergps.cancel();
            timergps.purge();
            position_timer.cancel();
            position_timer.purge();
            sumgps=0;
            try {
                new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{"53," + taxinow});
             }
            catch (Exception e) {

            }


            buildAlertMessageNoGps();

        }

    }

    /**
     * Runs the package manager's clear command for the package named in the string through
     * Runtime.exec; errors are only printed. onPush calls it for a clearPreferencesNow payload.
     */
    private void clearPreferences() {
        try {
            Runtime runtime = Runtime.getRuntime();
            String killer = "pm clear com.misanor.makedonia.driver";
            runtime.exec(killer);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns false when the secure setting is missing or "0", and true for any other value.
     */
    public static boolean isMockSettingsON(Context context) {
        // returns true if mock location enabled, false if not enabled.
        String mockLocation = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION);
        if (mockLocation == null || mockLocation.equals("0"))
            return false;
        else
            return true;
    }


    /**
     * Sends "1," plus the taxi id to port 9733; TcpClientTaskLastCalls shows the reply in the
     * three last-call rows.
     */
    public void TimerMethodWeb() {
        new TcpClientTaskLastCalls().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"1," + taxinow});
    }


    /**
     * The builder is made on the calling timer thread, but the dialog is created and shown on the
     * UI thread through runOnUiThread.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(" Το GPS είναι απενεργοποιημένο.")
                .setCancelable(false)
                .setNegativeButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                                send_logout();
                                MercedesMain.this.unregisterReceiver(mBatInfoReceiver);

                                myService.autoReconnect = false;
                                myService.autoRestart = false;
                                myService.unregister(MercedesMain.this);

                                myService.stop();
                                //Stop update line
                                refreshmapall = false;
                                lms.removeUpdates(pendingIntent);
                                wl.release();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });

        MercedesMain.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Sends "24,taxi,name,points". The position is replaced by "0" when one exists; a null one
     * goes out as the text "null". TcpClientTask is an inner class and needs an outer instance, so
     * one is constructed here. The call then waits up to 3 s on the task so the packet can go out
     * before callers kill the process; a timeout or any other error is swallowed.
     */
    public void send_logout() {
        try {

            if (encoded_points != null) {
                encoded_points = "0";
            }

            MercedesMain test = new MercedesMain();
            MercedesMain.TcpClientTask myClientTask = test.new TcpClientTask();

            myClientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"24," + taxinow + "," + name + "," + encoded_points});
            myClientTask.get(3000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        }

    }

    /**
     * Toggles the web panel between hidden and a server page listing calls for this taxi; showmap
     * records which state it is in. A failure shows the exception text in a red custom toast.
     */
    public void ShowCalls() {

        try {

            if (showmap) {
                linearallcalls.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);

                webSettings.setBuiltInZoomControls(false);
                webView.setWebViewClient(new Callback());
                webView.loadUrl("http://" + server_tcp + ":8888/androidmass_smartaxi/SelectCalls.php?taxi=" + taxinow);
                showmap = false;
            } else {
                linearallcalls.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                showmap = true;

            }

        } catch (Exception e) {


            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout,
                    findViewById(R.id.toast_layout_root));

            TextView text = layout.findViewById(R.id.text);
            text.setText("Προσοχή λάθος." + e.toString());
            text.setTextColor(Color.RED);
            text.setTextSize(30);
            Toast toast = new Toast(getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
            e.printStackTrace();
        }

    }

    /**
     * Sends "27," with the current position. The reply is not plain JSON, so TcpClientTask's
     * JSONException branch decodes it and draws nearby taxi markers.
     */
    public void nearby() {

        try {
            new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"27," + taxinow + "," + encoded_points});

        } catch (Exception e) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout,
                    findViewById(R.id.toast_layout_root));

            TextView text = layout.findViewById(R.id.text);
            text.setText("Προσοχή λάθος." + e.toString());
            text.setTextColor(Color.RED);
            text.setTextSize(30);
            Toast toast = new Toast(getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
            e.printStackTrace();
        }

    }

    /**
     * Clearing the call coordinates makes the navigation buttons open with no destination.
     * Playback is stopped only if a player exists and is playing; a null player's exception is
     * swallowed. Overlays are then cleared and the map re-centred.
     */
    public void clear(View view) {

        Call_Lat = null;
        Call_Lng = null;
        linearallcalls.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        showmap = true;
        try {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
        }


        refreshmapall = true;
        map.getOverlays().clear();
        update_map(LastLocation);
        car.setVisibility(View.VISIBLE);
        map.invalidate();


    }


    /**
     * Same toggle as ShowCalls but for an external flight arrivals page, with zoom controls and
     * cookies on.
     */
    public void airoplane() {

        if (showmap) {
            linearallcalls.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            CookieManager.getInstance().setAcceptCookie(true);

            webView.setWebViewClient(new Callback());
            webView.loadUrl("https://www.mjt-airport.gr/el#flightsandmore/type=arrival");
            showmap = false;

        } else {
            linearallcalls.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            showmap = true;

        }


    }


    /**
     * Same toggle for an external pharmacy duty page.
     */
    public void farmcia() {
        if (showmap) {
            linearallcalls.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webView.setWebViewClient(new Callback());
            webView.loadUrl("http://www.vrisko.gr/efimeries-farmakeion");
            showmap = false;


        } else {
            linearallcalls.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            showmap = true;

        }


    }


    /**
     * Same toggle for an info page served by the command host on port 8888.
     */
    public void info() {
        if (showmap) {
            linearallcalls.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webView.setWebViewClient(new Callback());
            webView.loadUrl("http://" + server_tcp + ":8888/mytilene/index.html");
            showmap = false;

        } else {
            linearallcalls.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            showmap = true;

        }


    }

    /**
     * Declares a stand only when nearly stopped: 1.2 m/s is 4.32 km/h and is sent as "18,", while
     * 1.5 m/s is 5.4 km/h and is refused with a toast and a failure sound. A null lastloc throws
     * here, which shows the GPS retry toast instead.
     */
    public void StandSet(View view) {
        //Check from lastknownlocation ( if there is speed)
        double speed;
        double kmph;

        try {
            speed = lastloc.getSpeed(); // speed in m/s
            kmph = speed * 3.6; // speed in km/hr
            if (kmph < 5) {
                new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"18," + taxinow + "," + encoded_points});
                // The button is disabled for 5 s after a request so repeated taps do not send
                // several "18," commands; enable_stand_handler turns it back on.
                stand.setEnabled(false);
                enable_stand_handler.postDelayed(new Runnable() {
                    public void run() {
                        enable_stand();
                    }
                }, 5000);
            } else {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_layout,
                        findViewById(R.id.toast_layout_root));

                TextView text = layout.findViewById(R.id.text);
                text.setText("Αδυναμία δήλωσης πιάτσας.Βρίσκεστε εν κινήση");
                text.setTextColor(Color.RED);
                text.setTextSize(30);
                Toast toast = new Toast(getApplicationContext());
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();

                mMediaPlayer = MediaPlayer.create(MercedesMain.this, R.raw.apotyxia);
                // The listener releases the player once the clip ends, so the static reference
                // then points to a released player.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mMediaPlayer) {
                        mMediaPlayer.stop();
                        mMediaPlayer.reset();
                        mMediaPlayer.release();
                    }
                });
                mMediaPlayer.setLooping(false);
                mMediaPlayer.start();
            }
        } catch (Exception e) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout,
                    findViewById(R.id.toast_layout_root));

            TextView text = layout.findViewById(R.id.text);
            text.setText("Παρακαλώ δοκιμάστε σε λίγο.Προσπάθεια σύνδεσης με το GPS.");
            text.setTextColor(Color.RED);
            text.setTextSize(30);
            Toast toast = new Toast(getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
            e.printStackTrace();
            mMediaPlayer = MediaPlayer.create(MercedesMain.this, R.raw.apotyxia);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mMediaPlayer) {
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                }
            });
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();
        }


    }

    private void enable_stand() {
        stand.setEnabled(true);
    }

    private Handler enable_stand_handler = new Handler();

    /**
     * Uses taxi rather than taxinow; TcpClientTaskStands rebuilds the stands table from the reply.
     */
    public void refresh_stands(View view) {
        new TcpClientTaskStands().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"22," + taxi});

    }

    /**
     * getLaunchIntentForPackage gives null when the package is not installed; startActivity then
     * throws, and the catch shows the not-installed toast.
     */
    public void zello(View view) {


        try {
            Intent zello = getPackageManager().getLaunchIntentForPackage("com.loudtalks");
            startActivity(zello);
        } catch (Exception e) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout,
                    findViewById(R.id.toast_layout_root));

            TextView text = layout.findViewById(R.id.text);
            text.setText("Προσοχή το Zello δεν είναι εγκατεστημένο.");
            text.setTextColor(Color.RED);
            text.setTextSize(30);
            Toast toast = new Toast(getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    /**
     * Sends an immediate position report and resets lastsend so the throttled send_position waits
     * a full interval, then opens SetStand. Its result comes back through onActivityResult with
     * request code 1.
     */
    public void setstand() {

        lastsend = System.currentTimeMillis();
        int diff = (int) Math.round(Double.parseDouble(LastSpeed));
        try {

            if (MercedesMain.taxinow != null && MercedesMain.taxinow.length() != 0) {
                String report = MercedesMain.taxinow + "," + encoded_points + "," + diff + "," + MercedesMain.inuse + "," + LastHead;

                new udp_send().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{report});
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Intent intent = new Intent(MercedesMain.this, SetStand.class);
        startActivityForResult(intent, 1);
    }


    /**
     * Turns map following back on and re-centres on the last known location.
     */
    public void center_map(View view) {
        refreshmapall = true;
        update_map(LastLocation);
        car.setVisibility(View.VISIBLE);
    }

    public void north(View view) {
        map.setMapOrientation(0);
        map.postInvalidate();
    }

    /**
     * Every child screen here is started with request code 1 and returns a menu choice from "0" to
     * "10" in the "result" extra; each value maps to one action below, and unknown values do
     * nothing.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //first we check the requestCode
        if (requestCode == 1) {

            // second we check the resultCode
            if (resultCode == RESULT_OK) {

                String message = data.getStringExtra("result");

                if (message.equals("0")) {

                    airoplane();

                } else if (message.equals("1")) {

                    // For the listed taxi ids, nearby() also repeats every 15 s. The old timer is
                    // cancelled and a new one created because a cancelled Timer cannot take new
                    // tasks.
                    if (taxinow.equals("0") || taxinow.equals("70") || taxinow.equals("99") || taxinow.equals("4") || taxinow.equals("5-1") || taxinow.equals("5-2") || taxinow.equals("50") || taxinow.equals("010") || taxinow.equals("029-1")) {
                        // repeat every 15 sec for these taxis
                        nearby_timer.cancel();
                        nearby_timer = new Timer();
                        nearby_timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                nearby();

                            }
                        }, 15000, 15000);

                    }

                    nearby();


                } else if (message.equals("2")) {

                    Intent intent = new Intent(MercedesMain.this, SendMessage.class);
                    startActivityForResult(intent, 1);

                } else if (message.equals("3")) {
                    ShowCalls();
                } else if (message.equals("4")) {

                    Intent intent = new Intent(MercedesMain.this, setup.class);
                    startActivityForResult(intent, 1);
                } else if (message.equals("5")) {
                    // Flips the tile colour inversion, with invert_map_colors tracking the current
                    // state.
                    if (!invert_map_colors) {
                        map.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
                        map.invalidate();
                        invert_map_colors = true;
                    } else {
                        map.getOverlayManager().getTilesOverlay().setColorFilter(null);
                        map.invalidate();
                        invert_map_colors = false;
                    }

                } else if (message.equals("6")) {
                    farmcia();
                } else if (message.equals("7")) {
                    info();

                } else if (message.equals("8")) {
                    setstand();
                } else if (message.equals("9")) {
                    law();
                } else if (message.equals("10")) {
                    Intent intent = new Intent(MercedesMain.this, Notifications.class);
                    startActivityForResult(intent, 1);
                }

            }
        }
    }

    /**
     * Same toggle for a fixed static page; the default encoding is set to ISO-8859-7 so Greek text
     * in the page decodes when it declares no charset.
     */
    public void law() {


        if (showmap) {
            linearallcalls.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webView.setWebViewClient(new Callback());
            webSettings.setDefaultTextEncodingName("iso-8859-7");

            String urlLoc = "http://static.smartaxi.example/smartaxi.html";

            webView.loadUrl(urlLoc);
            showmap = false;


        } else {
            linearallcalls.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            showmap = true;

        }


    }


    public void LastMessage(View view) {
        Intent intent = new Intent(MercedesMain.this, Notifications.class);
        startActivityForResult(intent, 1);
    }


    public void menu(View view) {
        Intent intent = new Intent(MercedesMain.this, GridMenu.class);
        startActivityForResult(intent, 1);
    }

    private static void show_route(final String route_geometry) {

    }

    /**
     * Decimal commas in the call coordinates become dots first, so "40,61" parses as 40.61. The
     * call text is stored as a notification with the time as HH:mm and the date, and routing then
     * runs on a new thread.
     */
    public static void show_customer() {
        try {

            map.getOverlays().clear();
            Call_Lat = Call_Lat.replace(",", ".");
            Call_Lng = Call_Lng.replace(",", ".");

            Calendar cal = Calendar.getInstance();
            String time1 = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", cal.get(Calendar.MINUTE));
            String date1 = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
            saveNotificationToDatabase(Call_Name + "  " + Call_Address + " " + Call_No + " " + Call_Area + " " + Call_Destination + " " + Call_Comments, "", time1, date1);

            // Routing runs off the UI thread
            new Thread(new Runnable() {
                public void run() {
                    try {
                        map.getOverlays().clear();
                        double lat = Double.parseDouble(Call_Lat);
                        double lon = Double.parseDouble(Call_Lng);


                        // The customer marker is added before the route, so a null lastloc still
                        // leaves the marker with no route.
                        Marker startMarker = new Marker(map);
                        startMarker.setPosition(new GeoPoint(lat, lon));
                        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                        startMarker.setIcon(context.getResources().getDrawable(R.drawable.calluser));
                        map.getOverlays().add(startMarker);

                        if (lastloc == null) {
                            return;
                        }


                        ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();

                        GeoPoint start = new GeoPoint(lastloc.getLatitude(), lastloc.getLongitude());
                        waypoints.add(start);

                        GeoPoint end = new GeoPoint(lat, lon);
                        waypoints.add(end);

                        // Asks the routing service on server_routing port 5000 for a driving route
                        // from the current position to the customer; it draws the route as a red
                        // polyline 15 wide. postInvalidate is used because this is not the UI
                        // thread.
                        RoadManager roadManager = new OSRMRoadManager(context);
                        ((OSRMRoadManager) roadManager).setService("http://" + server_routing + ":5000/route/v1/driving/");
                        Road road = roadManager.getRoad(waypoints);
                        Log.d("Misanor", road.mNodes.toString());

                        Polyline polyline = RoadManager.buildRoadOverlay(road);
                        polyline.setColor(Color.RED);
                        polyline.setWidth(15);

                        map.getOverlays().add(polyline);
                        map.postInvalidate();
                    } catch (Exception e1) {
                        Log.d("Customer Route Fault", e1.toString());
                    }
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Plays a spoken clip, then opens the navigation app chosen in Routing_App. With no call
     * coordinates it opens with an empty destination. With them, one option takes lng|lat, the
     * navigation-scheme option takes lat,lng, and the dp: option gets the current position rather
     * than the customer's. Any failure, such as no app for the intent, shows a 5 s toast.
     */
    public void start_mireo(View view) {

        try {

            mMediaPlayer = MediaPlayer.create(MercedesMain.this, R.raw.ploigisipelati);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mMediaPlayer) {
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                }
            });
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();


            if (Call_Lat == null) {
                if (Routing_App.equals("Sygic")) {
                    Intent sygicapp = new Intent(Intent.ACTION_VIEW, Uri.parse("http://com.sygic.aura/coordinate|drive"));
                    startActivity(sygicapp);

                }
                if (Routing_App.equals("Google")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                if (Routing_App.equals("DontPanic")) {
                    Intent don = new Intent(Intent.ACTION_VIEW, Uri.parse("dp://?p=" + ""));
                    startActivity(don);

                }
            } else {
                if (Routing_App.equals("Sygic")) {
                    String geo = "http://com.sygic.aura/coordinate|" + Call_Lng + "|" + Call_Lat + "|drive";
                    Intent sygicapp = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
                    startActivity(sygicapp);

                }
                if (Routing_App.equals("Google")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Call_Lat + "," + Call_Lng));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                if (Routing_App.equals("DontPanic")) {
                    Intent don = new Intent(Intent.ACTION_VIEW, Uri.parse("dp://?p=" + LastLng + "%20" + LastLat));
                    startActivity(don);

                }
            }
        } catch (Exception e) {

            // ToastExpander.showFor is given 5000 so the short toast stays up for about five
            // seconds.
            ToastExpander.showFor(Toast.makeText(MercedesMain.context, "ΠΡΟΣΟΧΗ η εφαρμογή δεν είναι εγκατεστημένη", Toast.LENGTH_SHORT), 5000);
        }

    }

    /**
     * Clears every overlay, including the call marker, route and taxi markers, and turns following
     * back on.
     */
    public void clear_all() {
        refreshmapall = true;
        map.getOverlays().clear();
        map.invalidate();
    }

    /**
     * Sends "17," with the current position; a type 17 reply shows an "Alarm set" toast.
     */
    public void Alarm(View view) {
        try {
            new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"17," + taxinow + "," + encoded_points});
        } catch (Exception e) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout,
                    findViewById(R.id.toast_layout_root));

            TextView text = layout.findViewById(R.id.text);
            text.setText("Παρακαλώ δοκιμάστε σε λίγο.Προσπάθεια σύνδεσης με το GPS.");
            text.setTextColor(Color.RED);
            text.setTextSize(30);
            Toast toast = new Toast(getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
            e.printStackTrace();
        }

    }

    /**
     * Draws a label on a copy of a drawable. The decoded bitmap is copied as mutable ARGB_8888
     * because a Canvas needs a mutable bitmap. x is (width minus half the text length times 25)
     * halved: width 100 with "123" gives (100 - 1.5*25)/2 = 31.25. y centres the text on the
     * middle line using ascent and descent.
     */
    public BitmapDrawable writeOnDrawable(int drawableId, String text) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(25);

        Canvas canvas = new Canvas(bm);
        float widthPix = canvas.getWidth() - Math.abs(text.length() / 2F) * paint.getTextSize();
        canvas.drawText(text, widthPix / 2, (int) (canvas.getHeight() / 2 - ((paint.descent() + paint.ascent()) / 2)), paint);


        return new BitmapDrawable(context.getResources(), bm);

    }

    private static double toRad(final double value) {
        return value * Math.PI / 180;
    }

    /**
     * DecimalFormat "#" rounds half to even, so 12.5 gives "12" and 13.5 gives "14".
     */
    String roundNoDecimals(double d) {
        DecimalFormat df = new DecimalFormat("#");
        return df.format(d);
    }
    /**
     * Seeds the camera and location with fixed coordinates, then tries the enabled providers from
     * last to first and keeps the first non-null last known location. A hit fills the Last*
     * strings and encoded_points, centres the map and sends one position report straight away.
     */
    private void getGPS() {


        LastCameraUpdate.setLatitude(40.618034);
        LastCameraUpdate.setLongitude(22.979383);

        lms = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lms.getProviders(true);
        try {

            LastLocation.setLatitude(40.618034);
            LastLocation.setLongitude(22.979383);
            LastLocation.setBearing(0);

            for (int i = providers.size() - 1; i >= 0; i--) {
                Log.i(DEBUG_TAG, providers.toString());

                // Returning here leaves LastLocation with the seeded coordinates and sends no
                // report.
                if (ActivityCompat.checkSelfPermission(MercedesMain.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MercedesMain.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                LastLocation = lms.getLastKnownLocation(providers.get(i));
                if (LastLocation != null) {
                    break;
                }
            }
            
            if (LastLocation != null) {
                LastLat = String.valueOf(LastLocation.getLatitude());
                LastLng = String.valueOf(LastLocation.getLongitude());
                LastHead = roundNoDecimals(LastLocation.getBearing());
                // Both fields now refer to the same Location object.
                LastCameraUpdate=LastLocation;
                double speed = LastCameraUpdate.getSpeed(); // speed in m/s
                double kmph = speed * 3.6; // speed in km/hr
                LastSpeed = String.valueOf(kmph);
                // Each coordinate is scaled by 1e5 and rounded before encoding: 38.5 becomes
                // 3850000.
                encoded_points = encodeSignedNumber(floor1e5(Double.parseDouble(LastLat))) + encodeSignedNumber(floor1e5(Double.parseDouble(LastLng)));
                update_map(LastLocation);
                int diff = (int) Math.round(Double.parseDouble(LastSpeed));
                String report = taxinow + "," + encoded_points + "," + diff + "," + inuse+ "," + LastHead;
                new udp_send().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{report});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing while refreshmapall is false. The coordinates are turned into microdegree ints
     * for osmdroid's int GeoPoint constructor. The map is rotated by 360 minus the bearing so the
     * heading points up: a bearing of 90 gives 270.
     */
    public static void update_map(Location location) {

        if (!refreshmapall) return;


        try {

            int lat = (int) (location.getLatitude() * 1E6);
            int lng = (int) (location.getLongitude() * 1E6);

            map.setMapOrientation(360 - location.getBearing());



            mapController.animateTo(new GeoPoint(lat, lng));

            map.postInvalidate();


        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Returns at once for the DEMO id or a null taxi. It runs the leave-stand check, moves the
     * camera when the car is moving, and sends a report only if enough time has passed for the
     * current speed band.
     */
    public static void send_position() {

        try {
            if (taxi.equals("DEMO")) {
                return;
            }

        } catch (Exception e) {
            return;
        }
        long now = System.currentTimeMillis();
        int diff = (int) Math.round(Double.parseDouble(LastSpeed));
        try {
            if (standset==1){
                if (standlat == 0) {
                    standlat = lastloc.getLatitude();
                    standlng = lastloc.getLongitude();
                }

                // Haversine distance (km) from the stand position
                Double R = 6371.0;
                Double dLat = toRad(lastloc.getLatitude() - standlat);
                Double dLon = toRad(lastloc.getLongitude() - standlng);
                Double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(toRad(lastloc.getLatitude())) * Math.cos(toRad(standlat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
                Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
                Double d = R * c;
                // The Haversine distance is in km, so 0.1 means 100 m from the stand anchor. Past
                // that, the anchor is cleared for the next stand and "29," tells the server; the
                // type 29 reply then plays the leave-stand sound.
                if (d > 0.1) {
                    standlat = 0;
                    MercedesMain test = new MercedesMain();
                    MercedesMain.TcpClientTask myClientTask = test.new TcpClientTask();
                    myClientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"29," + taxinow + "," + encoded_points});

                }
            }
        }
        catch (Exception e){
                            
        }
        

        try {

            // Moves the camera only if both latitude and longitude changed since the last move,
            // following is on, and the speed is above 5 km/h, so a parked car does not keep
            // re-centring.
            if (LastCameraUpdate.getLatitude() != lastloc.getLatitude() && LastCameraUpdate.getLongitude() != lastloc.getLongitude()) {
                if (refreshmapall) {
                    if (diff > 5){
                        LastCameraUpdate=lastloc;
                        update_map(LastCameraUpdate);
                    }
                }
            }
        } catch (Exception e) {

        }

        // Send less often when standing still
        if (diff == 0) {
            // Throttle by rounded km/h: 0 waits 15 s, 1 to 30 waits 9 s, and faster waits 7 s. At
            // 20 km/h, a call 8 s after lastsend returns, and one 9.1 s after sends.
            if (now - lastsend < 15000) {
                return;
            }
        } else if (diff > 0 && diff <= 30) {
            if (now - lastsend < 9000) {
                return;
            }
        } else {
            if (now - lastsend < 7000) {
                return;
            }
        }
        lastsend = now;
        try {

            if (MercedesMain.taxinow != null && MercedesMain.taxinow.length() != 0) {

                // Report layout is taxi,encoded position,km/h,in-use flag,heading.
                String report = MercedesMain.taxinow + "," + encoded_points + "," + diff + "," + MercedesMain.inuse + "," + LastHead;
                MercedesMain.udp_send myClientTask = new MercedesMain.udp_send();
                myClientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{report});
            }
        } catch (Exception e) {

            e.printStackTrace();
        }


    }

    /**
     * Scales by 10^places, rounds and scales back: round(2.345, 2) gives 234.5, then 235, then
     * 2.35. Negative places throw.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Opens the dp: URI with the current longitude and latitude separated by an encoded space; a
     * failure shows a 5 s toast.
     */
    public void dontpanic(View view) {
        try {
            Intent don = new Intent(Intent.ACTION_VIEW, Uri.parse("dp://?p=" + LastLng + "%20" + LastLat));
            startActivity(don);
        } catch (Exception e) {

            ToastExpander.showFor(Toast.makeText(context, "ΠΡΟΣΟΧΗ η εφαρμογή Don't Panic  δεν είναι εγκατεστημένη", Toast.LENGTH_SHORT), 5000);
        }
    }

    /**
     * Same clip-then-launch flow as start_mireo, with the same three Routing_App options.
     */
    public void googlemaps(View view) {


        try {

            mMediaPlayer = MediaPlayer.create(MercedesMain.this, R.raw.ploigisipelati);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mMediaPlayer) {
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                }
            });
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();

            if (Call_Lat == null) {
                if (Routing_App.equals("Sygic")) {
                    Intent sygicapp = new Intent(Intent.ACTION_VIEW, Uri.parse("http://com.sygic.aura/coordinate|drive"));
                    startActivity(sygicapp);

                }
                if (Routing_App.equals("Google")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                if (Routing_App.equals("DontPanic")) {
                    Intent don = new Intent(Intent.ACTION_VIEW, Uri.parse("dp://?p=" + ""));
                    startActivity(don);

                }
            } else {
                if (Routing_App.equals("Sygic")) {
                    String geo = "http://com.sygic.aura/coordinate|" + Call_Lng + "|" + Call_Lat + "|drive";
                    Intent sygicapp = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
                    startActivity(sygicapp);
                }
                if (Routing_App.equals("Google")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Call_Lat + "," + Call_Lng));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                if (Routing_App.equals("DontPanic")) {
                    Intent don = new Intent(Intent.ACTION_VIEW, Uri.parse("dp://?p=" + LastLng + "%20" + LastLat));
                    startActivity(don);

                }
            }


        } catch (Exception e) {

            ToastExpander.showFor(Toast.makeText(context, "ΠΡΟΣΟΧΗ η εφαρμογή δεν είναι εγκατεστημένη", Toast.LENGTH_SHORT), 5000);
        }

    }


    /**
     * Runs the watchdog directly on the timer's thread, not on the UI thread.
     */
    public void TimerMethod() {
        timer_Tick.run();
    }

    private Runnable timer_Tick = new Runnable() {
        public void run() {

            // Restarts the push receiver when it is either not running or not connected.
            if (!myService.running || !myService.connected) {
                try_restart();
            }

        }
    };

    /**
     * Stops a running receiver and waits 1 s, then restores the reconnect flags, timeouts and
     * channels and registers again. The unregister before register stops this activity being added
     * twice as an observer. The sleep blocks only the timer thread.
     */
    public void try_restart() {


        try {
            if (myService.isRunning()) {
                myService.stop();
            }
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        try {
            myService.autoRestart = true;
            myService.autoReconnect = true;
            myService.unregister(this);

            myService.pingTimeout(60);
            myService.catchUpTimeOut(20);

            // A channel still at "DEMO" is replaced by the stored taxi id before joining.
            if (pushServerSubscriptionChannel.equals("DEMO")) {
                pushServerSubscriptionChannel = taxi;
            }
            myService.joinChannel(pushServerSubscriptionChannel, 0);
            myService.joinChannel("bmd", 0);


            myService.register(this);
            myService.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates the push receiver for pushServerAddress on port 3670. It joins the taxi's own
     * channel and the shared "bmd" channel at position 0 and registers this activity for onPush
     * and onStateChanged. pushServerSubscriptionChannel must be set before this call.
     */
    public void start_service_deacon() {

        try {
            myService = new MeteorPushReceiver(pushServerAddress, pushServerPort);
            myService.autoRestart = true;
            myService.autoReconnect = true;
            if (pushServerSubscriptionChannel.equals("DEMO")) {
                pushServerSubscriptionChannel = taxi;
            }
            myService.pingTimeout(60);
            myService.catchUpTimeOut(20);
            myService.joinChannel(pushServerSubscriptionChannel, 0);
            myService.joinChannel("bmd", 0);
            myService.register(this);
            myService.start();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {

        } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {

        }
    }


    /**
     * Called when a type 36 reply arrives. It draws the customer and route, shows the call
     * details, blocks stand requests and starts a new Track. The call's start time is recorded in
     * poly_from as milliseconds for the later "35," report.
     */
    public static void accept_call() {

        try {

            show_customer();
            Customer_Data.setText(Call_Address + " " + Call_No + " " + Call_Area);
            Customer_Data_Com.setText(Call_Name + " " + Call_Destination + " " + Call_Comments);
            Customer_Data.setVisibility(View.VISIBLE);
            Customer_Data_Com.setVisibility(View.VISIBLE);
            stand.setEnabled(false);
            customertrack = new Track();
            //Make the onboard buttons visible
            layonboard.setVisibility(View.VISIBLE);
            //Set time poly begin
            poly_from = String.valueOf(System.currentTimeMillis());
            update_map(LastLocation);
            car.setVisibility(View.VISIBLE);
            refreshmapall = true;


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends "20," with the call id; the task needs an outer instance, so one is constructed.
     */
    public static void send_accept() {

        try {
            MercedesMain test = new MercedesMain();
            MercedesMain.TcpClientTask myClientTask = test.new TcpClientTask();
            myClientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"20," + taxinow + "," + Call_ID});
        } catch (Exception e) {
        }

    }


    /**
     * Shows the stand reply on the stand button as two lines: the priority in the bundled font,
     * then the stand name in a smaller size. The size span runs from sf to sf+sl+1 to cover the
     * newline and the name: "3" and "Center" give "3\nCenter", length 8, span 1 to 8. Other size
     * classes only get the yellow background.
     */
    public static class Stand_Update extends Handler {
        @Override
        public void handleMessage(Message message) {
            try {
                Bundle bd = message.getData();
                String first = bd.getString("priority");
                String last = bd.getString("standdata");
                int sf = first.length();
                int sl = last.length();
                stand.setBackgroundResource(R.drawable.yellow_button);

                if (screen_density.equals("normal")) {
                    stand.setTextSize(20);
                    online.setTextSize(20);
                    Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
                    Spannable wordtoSpan = new SpannableString(first + "\n" + last);
                    wordtoSpan.setSpan(new CustomTypefaceSpan("", myTypeface), 0, sf, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordtoSpan.setSpan(new RelativeSizeSpan(0.75f), sf, (sf + sl + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    stand.setText(wordtoSpan);
                } else if (screen_density.equals("large")) {
                    stand.setTextSize(30);
                    online.setTextSize(30);
                    Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
                    Spannable wordtoSpan = new SpannableString(first + "\n" + last);
                    wordtoSpan.setSpan(new CustomTypefaceSpan("", myTypeface), 0, sf, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordtoSpan.setSpan(new RelativeSizeSpan(0.4f), sf, (sf + sl + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    stand.setText(wordtoSpan);
                }


            } catch (Exception e) {
                Log.e("misanor", "Error parsing data " + e.toString());

            }
        }
    }


    /**
     * Plays the leave-stand clip; the message's bundle is not read.
     */
    public static class Exit_From_Stand extends Handler {
        @Override
        public void handleMessage(Message message) {

            mMediaPlayer = MediaPlayer.create(context, R.raw.apoxorisiapopiatsa);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mMediaPlayer) {
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                }
            });
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();

        }
    }

    /**
     * Passenger on board: it hides the call UI, clears the map and stamps poly_to. The current
     * position becomes the pickup point used later by ready(). Then "35,taxi,call,from,to" is
     * sent, and a missing poly_from goes out as "null".
     */
    public void key_onboard(View view) {

        try {

            //Remove stuff from Screen
            layonboard.setVisibility(View.GONE);
            Customer_Data.setVisibility(View.GONE);
            Customer_Data_Com.setVisibility(View.GONE);

            clear_all();
            poly_to = String.valueOf(System.currentTimeMillis());

            customerlat = LastLat;
            customerlng = LastLng;


            MercedesMain test = new MercedesMain();
            MercedesMain.TcpClientTask myClientTask = test.new TcpClientTask();
            myClientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"35," + taxinow + "," + Call_ID + "," + poly_from + "," + poly_to});
        } catch (Exception e) {


            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout,
                    findViewById(R.id.toast_layout_root));

            TextView text = layout.findViewById(R.id.text);
            text.setText("Προσοχή λάθος." + e.toString());
            text.setTextColor(Color.RED);
            text.setTextSize(30);
            Toast toast = new Toast(getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
            e.printStackTrace();
        }


    }

    /**
     * Sends "45," with the current call id.
     */
    public static void send_reject() {

        try {
            MercedesMain test = new MercedesMain();
            MercedesMain.TcpClientTask myClientTask = test.new TcpClientTask();
            myClientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"45," + taxinow + "," + Call_ID});
        } catch (Exception e) {
        }
    }


    // Toggles between free and hired
    public void ready(View view) {

        // The comparison needs the exact literal used for the hired label, first character
        // included; any other text is treated as free and switches to hired.
        if (online.getText().equals("Mισθωμένο")) {
            refreshmapall = true;
            online.setText("Ελεύθερο");
            online.setEnabled(false);
            online.setBackgroundResource(R.drawable.green_button);
            // The toggle button stays disabled for 4 s so a double tap cannot switch the state
            // twice; the timer thread turns it back on through runOnUiThread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    MercedesMain.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            online.setEnabled(true);
                        }
                    });
                }
            }, 4000);
            inuse = 0;
            stand.setEnabled(true);
            stand.setBackgroundResource(R.drawable.btn_blue);
            Customer_Data.setVisibility(View.GONE);
            Customer_Data_Com.setVisibility(View.GONE);
            layonboard.setVisibility(View.GONE);
            map.getOverlays().clear();
            map.invalidate();
            try {

                int diff = (int) Math.round(Double.parseDouble(LastSpeed));
                // The report goes out at once with inuse already 0 so the server sees the change
                // without waiting for the throttle.
                String report = taxinow + "," + encoded_points + "," + diff + "," + inuse+ "," + LastHead;
                new udp_send().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{report});

            } catch (Exception e) {

                e.printStackTrace();
            }

            try {
                new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"33," + taxinow});
            } catch (Exception e) {
            }


            mMediaPlayer = MediaPlayer.create(MercedesMain.this, R.raw.eleythero);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mMediaPlayer) {
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                }
            });
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();

            // Only a trip started by GoToCall sends "38," with pickup coordinates, current
            // coordinates and Go_Call_ID; the pickup fields are then reset to "0".
            if (fromcall) {
                try {
                    new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"38," + taxinow + "," + customerlat + "," + customerlng + "," + MercedesMain.LastLat + "," + MercedesMain.LastLng + "," + MercedesMain.Go_Call_ID});
                } catch (Exception e) {

                }

            }

            fromcall = false;
            customerlat = "0";
            customerlng = "0";

        } else {
            fromcall = false;
            mMediaPlayer = MediaPlayer.create(MercedesMain.this, R.raw.misthomeno);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mMediaPlayer) {
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                }
            });
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();
            refreshmapall = true;
            online.setEnabled(false);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    MercedesMain.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            online.setEnabled(true);
                        }
                    });
                }
            }, 4000);

            inuse = 1;
            online.setText("Mισθωμένο");
            online.setBackgroundResource(R.drawable.btn_red);
            stand.setEnabled(false);
            stand.setText("Πιάτσα");
            if (screen_density.equals("normal")) {
                stand.setTextSize(20);
                online.setTextSize(20);
            } else if (screen_density.equals("large")) {
                stand.setTextSize(30);
                online.setTextSize(30);
            }
            stand.setBackgroundResource(R.drawable.btn_blue);

            // Tells the server the taxi is hired with "41,"; clearing instand and standset below
            // also stops the leave-stand check.
            new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"41," + taxinow});

            try {

                int diff = (int) Math.round(Double.parseDouble(LastSpeed));
                String report = taxinow + "," + encoded_points + "," + diff + "," + inuse+ "," + LastHead;
                new udp_send().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{report});

            } catch (Exception e) {

                e.printStackTrace();
            }

            instand = false;
            standset = 0;

        }

    }

    /**
     * Answers a server ping with "26,taxi,version" unless the id is DEMO; the context parameter is
     * not used.
     */
    public static void answer_ping(Context context) {
        if (taxinow.equals("DEMO")) {
            return;
        }

        try {

            MercedesMain test = new MercedesMain();
            MercedesMain.TcpClientTask myClientTask = test.new TcpClientTask();

            myClientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"26," + taxinow + "," + AppVersion});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The counter file holds a decimal count as plain bytes with no newline: "4" becomes "5". A
     * missing file is written as "1".
     */
    public static void inc_messages() {
//Counter of messages Saved In file Message_Counts.txt
        FileOutputStream fos = null;
        FileInputStream fis = null;
        String string;
        String filename = "Message_Counts.txt";
        String sPath = context.getFilesDir().getAbsolutePath();
        File f = new File(sPath + "/" + filename);
        if (f.exists()) {
            byte[] inputb = new byte[(int) f.length()];
            try {
                fis = new FileInputStream(f);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                fis.read(inputb);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String filecontent = new String(inputb);

            int count = Integer.parseInt(filecontent) + 1;
            string = Integer.toString(count);


        } else {
            string = "1";
        }
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        byte indata[] = string.getBytes();

        try {
            fos.write(indata);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Parses an existing counter without keeping the value; only a missing file has an effect,
     * being created with "0".
     */
    public static void read_messages() {
//Counter of messages Saved In file Message_Counts.txt
        FileOutputStream fos = null;
        FileInputStream fis = null;
        String filename = "Message_Counts.txt";
        String sPath = context.getFilesDir().getAbsolutePath();
        File f = new File(sPath + "/" + filename);
        if (f.exists()) {
            byte[] inputb = new byte[(int) f.length()];
            try {
                fis = new FileInputStream(f);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                fis.read(inputb);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String filecontent = new String(inputb);
            filecontent = Integer.toString(Integer.parseInt(filecontent));


        } else {
            try {
                fos = new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            byte indata[] = "0".getBytes();

            try {
                fos.write(indata);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Overwrites the counter with "0", creating the file if needed.
     */
    public static void reset_messages() {
//Counter of messages Saved In file Message_Counts.txt
        FileOutputStream fos = null;
        String filename = "Message_Counts.txt";
        String sPath = context.getFilesDir().getAbsolutePath();
        File f = new File(sPath + "/" + filename);
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        byte indata[] = "0".getBytes();

        try {
            fos.write(indata);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * Copied from server_tcp when the activity is constructed, so later changes to server_tcp do
     * not move the push connection.
     */
    private final String pushServerAddress = server_tcp;
    private String pushServerSubscriptionChannel = "";
    private final int pushServerPort = 3670;

    /**
     * The time and date are taken on the calling thread, and the rest runs on the UI thread. The 5
     * s reset is posted before the duplicate test, so every message, dropped or not, schedules
     * one. For example, A at 0 s is kept, A at 3 s is dropped, B at 4 s is kept, and the reset at
     * 5 s erases B early, so a repeat of B at 6 s is accepted.
     */
    @Override
    public void onPush(final DeaconResponse response) {

        Calendar cal = Calendar.getInstance();
        String time1 = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", cal.get(Calendar.MINUTE));
        String date1 = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        MercedesMain.this.runOnUiThread(new Runnable() {

            public void run() {

                // Forget the last message after 5 seconds so repeats are accepted again
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LastRecMessage = "";
                    }
                }, 5000);

                if (LastRecMessage.equals(response.getPayload().trim())) return;
                LastRecMessage = response.getPayload().trim();

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                boolean isScreenOn = pm.isScreenOn();
                // With the screen off, the full wake lock is swapped for one with
                // ACQUIRE_CAUSES_WAKEUP to turn the screen on, that one is released, and a full
                // wake lock is held again.
                if (isScreenOn) {
                    Log.d("misanor", "UnLocked");
                } else {
                    Log.d("misanor", "locked");
                    wl.release();
                    wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "lesvos:My Tag");
                    wl.acquire();
                    wl.release();
                    wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "lesvos:My Tag");
                    wl.acquire();
                }
                // A payload with none of these keywords is a text message. It is stored with its
                // channel and shown in popUp for 8 s; "MessageAge" is removed and the time raised
                // to 18000000 ms (five hours). A call-taken notice shows for 5 s with no count or
                // sound, while other messages increase the counter and play the notification
                // sound.
                if (!response.getPayload().trim().contains("NewCall=")
                        && !response.getPayload().trim().contains("KillMeNow")
                        && !response.getPayload().trim().contains("GetOnlineMessage")
                        && !response.getPayload().trim().contains("NewUpgradeFromPlayStore")
                        && !response.getPayload().trim().contains("GoToCall")
                        && !response.getPayload().trim().contains("NewOrderStand")) {

                    saveNotificationToDatabase(response.getPayload(), response.getChannel(), time1, date1);


                    Log.d("misanor", response.getPayload().trim());
                    // This taxi's own alarm text is stored but not shown again.
                    if (response.getPayload().trim().equals("ΤΟ ΤΑΞΙ " + taxi + " ΕΧΕΙ ALARM ! !")) {

                        return;

                    }

                    popUp.final_message = response.getPayload();
                    popUp.timerss = 8000;
                    if (response.getPayload().trim().contains("MessageAge")) {
                        String st = response.getPayload().replaceAll("MessageAge", "");
                        popUp.final_message = st;
                        popUp.timerss = 18000000;

                    }

                    if (response.getPayload().contains("ΤΗΝ ΚΛΗΣΗ ΕΛΑΒΕ ΤΟ")) {
                        popUp.timerss = 5000;
                        Intent intent1 = new Intent(MercedesMain.context, popUp.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MercedesMain.context.startActivity(intent1);
                    } else {

                        Intent intent1 = new Intent("com.misanor.smartaxi.driver");
                        intent1.setComponent(new ComponentName(MercedesMain.context.getPackageName(), popUp.class.getName()));
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MercedesMain.context.getApplicationContext().startActivity(intent1);
                        inc_messages();

                        try {
                            playSound(context);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Keyword payloads are checked in order, and the first match handles the
                    // message and returns.
                    if (response.getPayload().trim().contains("clearPreferencesNow")) {
                        try {
                            clearPreferences();
                        } catch (Exception e) {

                        }

                        return;
                    }
                    if (response.getPayload().trim().contains("KillMeNow")) {
                        try {
                            send_logout();
                            MercedesMain.this.unregisterReceiver(mBatInfoReceiver);

                            myService.autoReconnect = false;
                            myService.autoRestart = false;
                            myService.unregister(MercedesMain.this);

                            myService.stop();
                            //Stop update line
                            refreshmapall = false;
                            lms.removeUpdates(pendingIntent);
                            wl.release();
                            //Kill application for release memory
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } catch (Exception e) {

                        }

                        return;
                    }

                    if (response.getPayload().trim().contains("KillMeNow")) {
                        send_logout();
                        MercedesMain.this.unregisterReceiver(mBatInfoReceiver);

                        myService.autoReconnect = false;
                        myService.autoRestart = false;
                        myService.unregister(MercedesMain.this);

                        myService.stop();
                        //Stop update line
                        refreshmapall = false;
                        lms.removeUpdates(pendingIntent);
                        wl.release();
                        //Kill application for release memory
                        android.os.Process.killProcess(android.os.Process.myPid());
                        return;
                    }

                    // Opens the store page for this package and falls back to the web listing when
                    // no app handles market URIs.
                    if (response.getPayload().trim().contains("NewUpgradeFromPlayStore")) {
                        String appPackage = context.getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
                        }
                        return;
                    }
                    // Dispatcher sends the taxi to a call: it switches to hired with the pickup
                    // taken from the saved call and plays a confirmation clip. The id is the
                    // payload with the keyword removed, not trimmed, and goes out in "36,"; the
                    // type 36 reply runs accept_call.
                    if (response.getPayload().trim().contains("GoToCall")) {
                        fromcall = true;
                        inuse = 1;
                        online.setText("Mισθωμένο");
                        online.setBackgroundResource(R.drawable.btn_red);
                        stand.setText("Πιάτσα");
                        if (screen_density.equals("normal")) {
                            stand.setTextSize(20);
                            online.setTextSize(20);
                        } else if (screen_density.equals("large")) {
                            stand.setTextSize(30);
                            online.setTextSize(30);
                        }
                        stand.setBackgroundResource(R.drawable.btn_blue);

                        instand = false;
                        standset = 0;
                        //Customer position comes from the saved call
                        customerlat = Call_Lat;
                        customerlng = Call_Lng;

                        try {
                            if (mMediaPlayer.isPlaying()) {
                                mMediaPlayer.stop();
                                mMediaPlayer.reset();
                                mMediaPlayer.release();
                                mMediaPlayer = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                        mMediaPlayer = MediaPlayer.create(MercedesMain.this, R.raw.epitixis);
                        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mMediaPlayer) {
                                mMediaPlayer.stop();
                                mMediaPlayer.reset();
                                mMediaPlayer.release();
                            }
                        });
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.start();

                        Go_Call_ID = response.getPayload().replace("GoToCall", "");

                        try {


                            new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"36," + taxinow + "," + Go_Call_ID});
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        return;
                    }

                    // "21," asks the server for the stand order; the type 21 reply updates the
                    // stand button and turns on the leave-stand check.
                    if (response.getPayload().trim().contains("NewOrderStand")) {
                        try {
                            new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"21," + taxinow});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    if (!response.getPayload().trim().contains("NewCall=")) {
                        return;
                    }
                    // Everything after the keyword is the call id. The same id as the previous
                    // call is ignored, so a repeated push does not send a second "16,"; the reply
                    // to "16," opens quest.
                    Call_ID = response.getPayload().replace("NewCall=", "");


                    if (LastCallID.equals(Call_ID)) {
                        return;
                    }
                    LastCallID = Call_ID;

                    try {
                        // The last field tells the server whether the app is visible, as reported
                        // by MyLifecycleHandler.
                        new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"16," + taxinow + "," + Call_ID + "," + MyLifecycleHandler.isApplicationVisible()});


                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                }

            }
        });
    }


    /**
     * Plays the default notification sound on the alarm stream, so it follows alarm volume. It
     * prepares synchronously before start and releases the player on completion; the static
     * mMediaPlayer is replaced without stopping any earlier player.
     */
    public static void playSound(Context context) throws IllegalArgumentException,
            SecurityException,
            IllegalStateException,
            IOException {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDataSource(context, soundUri);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mMediaPlayer) {
                mMediaPlayer.reset();
                mMediaPlayer.release();
            }
        });
        mMediaPlayer.setLooping(false);
        mMediaPlayer.prepare();
        mMediaPlayer.start();

    }


    /**
     * Loops a clip: each completion sleeps 800 ms on the thread that delivers the callback,
     * releases the player and starts the next round. The parameter is not used; the static context
     * is.
     */
    public static void playSoundCont(Context context1) throws IllegalArgumentException,
            SecurityException,
            IllegalStateException,
            IOException {

        mMediaPlayer = MediaPlayer.create(context, R.raw.routenotif);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mMediaPlayer) {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mMediaPlayer.reset();
                mMediaPlayer.release();
                try {
                    playSoundCont(context);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
        mMediaPlayer.setLooping(false);
        mMediaPlayer.start();

    }


    /**
     * Plays one announcement clip, then hands over to the playSoundCont loop.
     */
    public static void playSoundanaggelia(final Context context1) throws IllegalArgumentException,
            SecurityException,
            IllegalStateException,
            IOException {

        mMediaPlayer = MediaPlayer.create(context, R.raw.newrrt);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mMediaPlayer) {
                try {
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                    playSoundCont(context);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
        mMediaPlayer.setLooping(false);
        mMediaPlayer.start();


    }


    /**
     * Inserts one row into "notifs" and closes the database again; "notification" is the
     * null-column hack for the insert. Any error, including dbHelper2 not yet set, is only
     * printed.
     */
    private static void saveNotificationToDatabase(String notification, String channel, String time, String date) {


        try {
            final SQLiteDatabase db2 = dbHelper2.getWritableDatabase();
            ContentValues cv2 = new ContentValues();
            cv2.put("notification", notification);
            cv2.put("channel", channel);
            cv2.put("time", time);
            cv2.put("date", date);
            db2.insert("notifs", "notification", cv2);
            db2.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * May be called off the UI thread, so the connection indicator is updated through
     * updateConnection with "1" for connected and "0" otherwise.
     */
    @Override
    public void onStateChanged(boolean running, boolean connected) {
        System.out.println("State changed: " + (running ? "running" : "stopped") + ", " + (connected ? "connected" : "disconnected"));
        if (connected) {

            Message msgObj = new Message();
            Bundle b = new Bundle();
            b.putString("to_show", "1");
            msgObj.setData(b);
            updateConnection.sendMessage(msgObj);

        } else {
            Message msgObj = new Message();
            Bundle b = new Bundle();
            b.putString("to_show", "0");
            msgObj.setData(b);
            updateConnection.sendMessage(msgObj);
        }
    }

    @Override
    public void onError(DeaconError error) {
    }

    @Override
    public void onDisconnect(DeaconError error) {
    }

    @Override
    public void onReconnect() {
    }

    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5, shown as "01 : 02 :
     * 05".
     */
    private static String getDurationString(int seconds) {

        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        return twoDigitString(hours) + " : " + twoDigitString(minutes) + " : " + twoDigitString(seconds);
    }

    /**
     * Pads 0 to 9 with one leading zero, and returns larger numbers such as 123 as they are.
     */
    private static String twoDigitString(int number) {
        try {
            if (number == 0) {
                return "00";
            }

            if (number / 10 == 0) {
                return "0" + number;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(number);
    }


    /**
     * Percent is integer level*100/scale: level 45 of scale 50 gives 90 and the 80 to 100 icon. A
     * FULL status counts as charging. Each band includes its lower edge, so 5 uses the 20 icon and
     * 80 uses the 100 icon.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int plugged = intent.getIntExtra(
                    BatteryManager.EXTRA_STATUS, -1);
            batt_isCharging = (plugged == BatteryManager.BATTERY_STATUS_CHARGING) || (plugged == BatteryManager.BATTERY_STATUS_FULL);

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int percent = (level * 100) / scale;
            batt_percent = percent;
            batttext.setText(percent + "%");

            if (batt_isCharging) {
                if (percent >= 0 && percent < 5) {
                    battery.setBackgroundResource(R.drawable.battery_charging_000);
                }
                if (percent >= 5 && percent < 20) {
                    battery.setBackgroundResource(R.drawable.battery_charging_020);
                }
                if (percent >= 20 && percent < 40) {
                    battery.setBackgroundResource(R.drawable.battery_charging_040);
                }
                if (percent >= 40 && percent < 60) {
                    battery.setBackgroundResource(R.drawable.battery_charging_060);
                }
                if (percent >= 60 && percent < 80) {
                    battery.setBackgroundResource(R.drawable.battery_charging_080);
                }
                if (percent >= 80 && percent <= 100) {
                    battery.setBackgroundResource(R.drawable.battery_charging_100);
                }


            } else {
                if (percent >= 0 && percent < 5) {
                    battery.setBackgroundResource(R.drawable.battery_discharging_000);
                }
                if (percent >= 5 && percent < 20) {
                    battery.setBackgroundResource(R.drawable.battery_discharging_020);
                }
                if (percent >= 20 && percent < 40) {
                    battery.setBackgroundResource(R.drawable.battery_discharging_040);
                }
                if (percent >= 40 && percent < 60) {
                    battery.setBackgroundResource(R.drawable.battery_discharging_060);
                }
                if (percent >= 60 && percent < 80) {
                    battery.setBackgroundResource(R.drawable.battery_discharging_080);
                }
                if (percent >= 80 && percent <= 100) {
                    battery.setBackgroundResource(R.drawable.battery_discharging_100);
                }


            }


        }
    };


    /**
     * Opens GetStands for a result, the same screen as show_stands.
     */
    public void CenterLocation(View view) {
        Intent intent = new Intent(MercedesMain.this, GetStands.class);
        startActivityForResult(intent, 1);

    }

    public void show_stands(View view) {

        try {


            Intent intent = new Intent(MercedesMain.this, GetStands.class);
            startActivityForResult(intent, 1);
        } catch (Exception e) {

            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout,
                    findViewById(R.id.toast_layout_root));


            TextView text = layout.findViewById(R.id.text);
            text.setText("Προσοχή λάθος." + e.toString());
            text.setTextColor(Color.RED);
            text.setTextSize(30);
            Toast toast = new Toast(getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
            e.printStackTrace();
        }

    }

    /**
     * Same exit steps as onBackPressed, except the battery receiver is not unregistered and the
     * end is System.exit.
     */
    public void key_exit() {


        final AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setCancelable(false); // This blocks the 'BACK' button
        ad.setMessage("Να τερματιστεί η εφαρμογή ?");
        ad.setButton(DialogInterface.BUTTON_POSITIVE, "ΝΑΙ", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ad.dismiss();
                send_logout();

                myService.autoReconnect = false;
                myService.autoRestart = false;
                myService.unregister(MercedesMain.this);

                myService.stop();

                refreshmapall = false;
                lms.removeUpdates(pendingIntent);
                wl.release();
                System.exit(0);

            }
        });
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, "OXI", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ad.dismiss();
            }
        });
        ad.show();
    }


    /**
     * Rounds to the nearest unit rather than flooring: 0.000006 gives 0.6 and then 1.
     */
    public static int floor1e5(double coordinate) {
        return (int) Math.round(coordinate * 1e5);
    }

    // Polyline style encoding of a single signed value
    public static String encodeSignedNumber(int num) {
        // Zigzag sign folding: shifting left makes positives even, and the bit flip makes
        // negatives odd. 17 gives 34, and -17 gives -34, flipped to 33.
        int sgn_num = num << 1;
        if (num < 0) {
            sgn_num = ~(sgn_num);
        }
        return encodeNumber(sgn_num);
    }

    /**
     * Writes 5-bit groups from least significant first. Each group except the last has the 0x20
     * continuation bit, and 63 is added to reach printable characters. 34 gives (0x20|2)+63 = 97
     * 'a', leaves 1, and ends with 64 '@', so "a@". A value of 92 (backslash) is written twice, so
     * a final group of 29 gives two backslashes.
     */
    public static String encodeNumber(int num) {
        StringBuffer encodeString = new StringBuffer();
        while (num >= 0x20) {
            int nextValue = (0x20 | (num & 0x1f)) + 63;
            // A backslash (92) is written twice
            if (nextValue == 92) {
                encodeString.append((char) nextValue);
            }
            encodeString.append((char) nextValue);
            num >>= 5;
        }
        num += 63;
        if (num == 92) {
            encodeString.append((char) num);
        }
        encodeString.append((char) num);
        return encodeString.toString();
    }

    /**
     * Any pick other than the placeholder label sends "32," with the chosen destination text.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        Destination = parent.getItemAtPosition(position).toString();
        Log.d("misanor", Destination);
        if (!Destination.equals("ΠΡΟΟΡΙΣΜΟΣ")) {
            new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"32," + taxinow + "," + Destination});
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Exponential smoothing with ALPHA 0.15, updating output in place: previous 10 and input 20
     * give 10 + 0.15*10 = 11.5. A null output returns the input so the first sample seeds the
     * filter. The loop uses input's length, so output must be at least that long.
     */
    protected float[] lowPass(float[] input, float[] output) {
        if (output == null) {
            return input;
        }
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // The count restarts at zero for each status event, so it reflects only the latest fix.
        sumgps = 0;
        if (ActivityCompat.checkSelfPermission(MercedesMain.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        GpsStatus gpsStatus = locManager.getGpsStatus(null);
        if (gpsStatus != null) {
            // Count satellites used in the current fix
            for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                if (satellite.usedInFix()) {
                    sumgps++;
                }
            }
            gpstext.setText(String.valueOf(sumgps));
        }
    }

    /**
     * "0" paints the indicator red, and any other value paints it green.
     */
    public class MyupdateConnection extends Handler {

        @Override
        public void handleMessage(Message message) {
            Bundle bd = message.getData();
            String to_show = bd.getString("to_show");

            if (to_show.equals("0")) {
                connection.setBackgroundResource(R.drawable.roundedbuttonred);
            } else {
                connection.setBackgroundResource(R.drawable.roundedbuttongreen);
            }
        }
    }

    /**
     * Same one-line exchange as TcpClientTask but with no read timeout, so readLine waits until
     * the server answers or closes.
     */
    private class TcpClientTaskStands extends AsyncTask<String, String, Boolean> {

        private int TCP_SERVER_PORT = MercedesMain.server_port1;

        protected Boolean doInBackground(String... msg) {

            try (Socket socket = new Socket(MercedesMain.server_tcp, TCP_SERVER_PORT)) {
                String message = msg[0];
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

                out.write(message);
                out.flush();

                String str = in.readLine();
                publishProgress(new String[]{str});

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        protected void onProgressUpdate(String... sProgress) {
            super.onProgressUpdate(sProgress);
            // A null line means the server closed without answering; the table is then left as it
            // was.
            if (sProgress[0] == null) {
                return;
            }
            String str = sProgress[0];

            //Clear stands from table
            table1.removeAllViews();

            // The answer is base64 of zlib compressed JSON
            byte[] decodedStringByte = Base64.decode(str, Base64.DEFAULT);

            String dbs = "";
            try {
                // The decoded bytes are copied into an array one byte longer that ends in a zero
                // byte and inflated one byte at a time. An IOException leaves dbs empty,
                // JSONArray("") then throws, and the error is logged, leaving only the header row.
                byte[] input = new byte[decodedStringByte.length + 1];
                System.arraycopy(decodedStringByte, 0, input, 0, decodedStringByte.length);
                input[decodedStringByte.length] = 0;

                ByteArrayInputStream bais = new ByteArrayInputStream(input);
                InflaterInputStream iis = new InflaterInputStream(bais);
                ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
                int readByte;
                while ((readByte = iis.read()) != -1) {
                    baos.write(readByte);
                }
                baos.close();
                dbs = baos.toString();
            } catch (IOException e) {

            }

            try {

                row1 = new TableRow(MercedesMain.this);

                TextView t1 = new TextView(MercedesMain.this);
                t1.setText("Πιάτσα");
                t1.setTextSize(22);
                TextView t2 = new TextView(MercedesMain.this);
                t2.setText("Συν.");
                t2.setTextSize(22);
                TextView t3 = new TextView(MercedesMain.this);
                t3.setText("Σειρά");
                t3.setTextSize(22);

                row1.addView(t1);
                row1.addView(t2);
                row1.addView(t3);
                row1.setBackgroundColor(Color.DKGRAY);

                table1.addView(row1, new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));

                JSONArray newer = new JSONArray(dbs);

                //Iterate all the items in the json and get the data and put in the table
                int cnt = 0;
                for (int i = 0; i < newer.length(); i++) {

                    JSONObject itemobj = newer.getJSONObject(i);
                    cnt = cnt + 1;
                    Log.d("misanor", newer.getString(0));

                    stand_name = itemobj.getString("s");
                    stand_taxis = itemobj.getString("t");
                    stand_first_taxi = itemobj.getString("ft");
                    stand_stats = itemobj.getString("sc");
                    row1 = new TableRow(MercedesMain.this);


                    // The first stand has cnt 1, an odd number, so rows alternate starting with
                    // the second colour.
                    if ((cnt % 2) == 0) {
                        row1.setBackgroundColor(Color.parseColor("#81C7DC"));
                    } else {
                        row1.setBackgroundColor(Color.parseColor("#ACE481"));
                    }

                    t1 = new TextView(MercedesMain.this);
                    t1.setText(stand_name);
                    t1.setTextSize(20);
                    // A stand with "0" taxis gets its name in red.
                    if (stand_taxis.equals("0")) {
                        t1.setTextColor(Color.RED);
                    } else {
                        t1.setTextColor(Color.BLACK);
                    }
                    t2 = new TextView(MercedesMain.this);
                    t2.setText(stand_taxis);
                    t2.setTextSize(22);
                    t2.setTextColor(Color.BLACK);
                    t3 = new TextView(MercedesMain.this);
                    t3.setText(stand_first_taxi);
                    t3.setTextSize(22);
                    t3.setTextColor(Color.BLACK);
                    TextView t4 = new TextView(MercedesMain.this);
                    t4.setText(stand_stats);
                    t4.setTextSize(22);

                    t4.setTextColor(Color.BLACK);

                    int timestand = 120;
                    if (Integer.parseInt(stand_stats) != 0) {
                        timestand = (120 / Integer.parseInt(stand_stats));
                    }

                    TextView t5 = new TextView(MercedesMain.this);
                    t5.setText(timestand + " Λ");
                    t5.setTextSize(22);
                    t5.setTextColor(Color.BLACK);

                    row1.addView(t1);
                    row1.addView(t2);
                    row1.addView(t3);

                    table1.addView(row1, new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.WRAP_CONTENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));


                }

            } catch (JSONException e) {
                Log.e("TCP", "Error parsing data " + e.toString());
            }


        }

    }

    /**
     * Sends one command string without a newline and reads one reply line, with a 30 s read
     * timeout; any failure leaves nothing to publish. The reply is parsed on the UI thread and
     * dispatched on each item's "type".
     */
    private class TcpClientTask extends AsyncTask<String, String, Boolean> {

        private int TCP_SERVER_PORT = MercedesMain.server_port1;
        private boolean error = false;

        protected Boolean doInBackground(String... msg) {

            try (Socket socket = new Socket(MercedesMain.server_tcp, TCP_SERVER_PORT)) {
                String message = msg[0];
                socket.setSoTimeout(30000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                out.write(message);
                out.flush();
                String str = in.readLine();
                publishProgress(new String[]{str});

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void onProgressUpdate(String... msg) {
            super.onProgressUpdate(msg);


            if (msg[0] == null) {
                return;
            }

            String json2 = msg[0];
            try {
                JSONArray newer = new JSONArray(json2);

                for (int i = 0; i < newer.length(); i++) {

                    JSONObject itemobj = newer.getJSONObject(i);
                    String status = itemobj.getString("type");
                    Log.i("misanor", status);

                    // Type 16 is a call offer. A missing key throws JSONException, which jumps to
                    // the compressed-list branch below, where clear_all runs before the decode
                    // attempt.
                    if (status.equals("16")) {
                        Call_Name = "";
                        Call_Address = "";
                        Call_No = "";
                        Call_Area = "";
                        Call_Destination = "";
                        Call_Comments = "";
                        Call_Lat = "";
                        Call_Lng = "";
                        Call_Zone = "";
                        Call_Isfree = "";


                        Call_Name = itemobj.getString("n");
                        Call_Address = itemobj.getString("a");
                        Call_No = itemobj.getString("no");
                        Call_Area = itemobj.getString("ar");
                        Call_Destination = itemobj.getString("d");
                        Call_Comments = itemobj.getString("com");
                        Call_Lat = itemobj.getString("lt");
                        Call_Lng = itemobj.getString("lg");
                        Call_Zone = itemobj.getString("zone");

                        Call_Time = System.currentTimeMillis();


                        Call_Isfree = itemobj.getString("isfree");


                        Intent intent1 = new Intent("com.misanor.smartaxi.driver");
                        intent1.setComponent(new ComponentName(MercedesMain.context.getPackageName(), quest.class.getName()));
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // NEW_TASK is needed because the start goes through the application
                        // context, not an activity.
                        MercedesMain.context.getApplicationContext().startActivity(intent1);
                    } else if (status.equals("36")) {
                        Call_Name = itemobj.getString("n");
                        Call_Address = itemobj.getString("a");
                        Call_No = itemobj.getString("no");
                        Call_Area = itemobj.getString("ar");
                        Call_Destination = itemobj.getString("d");
                        Call_Comments = itemobj.getString("com");
                        Call_Lat = itemobj.getString("lt");
                        Call_Lng = itemobj.getString("lg");
                        // Type 36 is the call to drive to. Only the address and coordinate fields
                        // are refreshed, and accept_call then draws the route.
                        accept_call();

                    } else if (status.equals("18")) {
                        String priority = itemobj.getString("p");
                        String stand_name = itemobj.getString("s");

                        // A penalty reply shows the reason and clears the stand state. The return
                        // leaves the whole method, so later items in the array are skipped.
                        if (stand_name.equals("Penalty")) {
                            LayoutInflater inflater = getLayoutInflater();
                            View layout = inflater.inflate(R.layout.toast_layout,
                                    findViewById(R.id.toast_layout_root));

                            TextView text = layout.findViewById(R.id.text);
                            text.setText("ΠΡΟΣΟΧΗ.Είστε τιμωρημένος.\n Αιτιολογία: : " + priority);
                            text.setTextColor(Color.RED);
                            text.setTextSize(20);
                            Toast toast = new Toast(getApplicationContext());
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.setView(layout);
                            toast.show();
                            instand = false;
                            standset = 0;
                            return;
                        }
                        // Stand=PIATSA without priority
                        if (stand_name.equals("None") && priority.equals("None")) {
                            LayoutInflater inflater = getLayoutInflater();
                            View layout = inflater.inflate(R.layout.toast_layout,
                                    findViewById(R.id.toast_layout_root));

                            TextView text = layout.findViewById(R.id.text);
                            text.setText("ΠΡΟΣΟΧΗ.Δεν είστε σε όρια πιάτσας");
                            text.setTextColor(Color.RED);
                            text.setTextSize(30);
                            Toast toast = new Toast(getApplicationContext());
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.setView(layout);
                            toast.show();

                            instand = false;
                            standset = 0;

                            mMediaPlayer = MediaPlayer.create(MercedesMain.this, R.raw.ektospiatsas);
                            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mMediaPlayer) {
                                    mMediaPlayer.stop();
                                    mMediaPlayer.reset();
                                    mMediaPlayer.release();
                                }
                            });
                            mMediaPlayer.setLooping(false);
                            mMediaPlayer.start();
                            return;
                        }
                        if (!stand_name.equals("None") && !priority.equals("None")) {

                            // Confirmed stand: the button is updated through the static
                            // standupdate handler, following is turned off, and standset stays 0,
                            // so the distance check is not armed by this reply.
                            Message msgObj = new Message();
                            Bundle b = new Bundle();
                            b.putString("priority", priority);
                            b.putString("standdata", stand_name);
                            msgObj.setData(b);
                            standupdate.sendMessage(msgObj);

                            instand = true;
                            refreshmapall=false;
                            standset=0;

                            mMediaPlayer = MediaPlayer.create(MercedesMain.this, R.raw.oriapiatsas);
                            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mMediaPlayer) {
                                    mMediaPlayer.stop();
                                    mMediaPlayer.reset();
                                    mMediaPlayer.release();
                                }
                            });
                            mMediaPlayer.setLooping(false);
                            mMediaPlayer.start();
                        }

                    } else if (status.equals("19")) {
                        // Nothing to do for type 19
                    } else if (status.equals("29")) {
                        String priority = itemobj.getString("p");
                        String stand_name = itemobj.getString("s");
                        if (stand_name.equals("Penalty")) {
                            ToastExpander.showFor(Toast.makeText(context, "ΠΡΟΣΟΧΗ.Είστε τιμωρημένος.\n Αιτιολογία: " + priority, Toast.LENGTH_SHORT), 5000);
                            instand = false;
                            standset = 0;
                            return;
                        }
                        // Left the stand
                        if (stand_name.equals("None") && priority.equals("None")) {

                            Message msgObj = new Message();
                            Bundle b = new Bundle();
                            b.putString("priority", priority);
                            b.putString("standdata", stand_name);
                            msgObj.setData(b);
                            exitfromstand.sendMessage(msgObj);
                            return;

                        }

                    } else if (status.equals("17")) {
                        ToastExpander.showFor(Toast.makeText(context, "Alarm set", Toast.LENGTH_SHORT), 5000);
                    } else if (status.equals("21")) {
                        String priority = itemobj.getString("p");
                        String stand_name = itemobj.getString("s");

                        Message msgObj = new Message();
                        Bundle b = new Bundle();
                        b.putString("priority", priority);
                        b.putString("standdata", stand_name);
                        msgObj.setData(b);
                        standupdate.sendMessage(msgObj);

                        // Unlike type 18, this arms the leave-stand check in send_position by
                        // setting standset to 1.
                        instand = true;
                        refreshmapall = false;
                        standset=1;



                    }

                }
            } catch (JSONException e) {
                // Not plain JSON: base64 of zlib compressed list of nearby taxis
                clear_all();

                byte[] decodedStringByte = Base64.decode(json2, Base64.DEFAULT);

                String dbs = "";
                try {
                    // The same padded inflate as the stands table; any failure here ends the
                    // method with the map already cleared.
                    byte[] input = new byte[decodedStringByte.length + 1];
                    System.arraycopy(decodedStringByte, 0, input, 0, decodedStringByte.length);
                    input[decodedStringByte.length] = 0;

                    ByteArrayInputStream bais = new ByteArrayInputStream(input);
                    InflaterInputStream iis = new InflaterInputStream(bais);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
                    int readByte;
                    while ((readByte = iis.read()) != -1) {
                        baos.write(readByte);
                    }
                    baos.close();
                    dbs = baos.toString();
                } catch (Exception e1) {

                    return;
                }


                try {

                    JSONArray arr = new JSONArray(dbs);

                    items.clear();
                    for (int i = 0; i < arr.length(); i++) {

                        JSONObject itemobj = arr.getJSONObject(i);
                        String taxiid = itemobj.getString("t");
                        String latt = itemobj.getString("lt");
                        String lngg = itemobj.getString("lg");
                        String uset = itemobj.getString("u");


                        // Skips this taxi's own entry. "u" equal to "1" uses the drawable named
                        // "full", and anything else uses "free"; both are looked up by name and
                        // labelled with the taxi id.
                        if (taxinow.equals(taxiid)) {
                            continue;
                        }
                        if (uset.equals("1")) {

                            Marker startMarker = new Marker(map);
                            startMarker.setPosition(new GeoPoint(Double.parseDouble(latt), Double.parseDouble(lngg)));
                            startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                            int drawableResourceId = context.getResources().getIdentifier("full", "drawable", context.getPackageName());
                            startMarker.setIcon(writeOnDrawable(drawableResourceId, taxiid));
                            map.getOverlays().add(startMarker);


                        } else {
                            Marker startMarker = new Marker(map);
                            startMarker.setPosition(new GeoPoint(Double.parseDouble(latt), Double.parseDouble(lngg)));
                            startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                            int drawableResourceId = context.getResources().getIdentifier("free", "drawable", context.getPackageName());
                            startMarker.setIcon(writeOnDrawable(drawableResourceId, taxiid));
                            map.getOverlays().add(startMarker);

                        }

                    }
                } catch (JSONException e1) {
                    Log.e("TCP", "Error parsing data " + e1.toString());
                }
                map.invalidate();

                System.gc();


            }
        }


        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Same exchange as TcpClientTaskStands, but only "type" values are logged; only
     * UnknownHostException and IOException are caught.
     */
    private class LeaveStandTask extends AsyncTask<String, String, Boolean> {

        private int TCP_SERVER_PORT = MercedesMain.server_port1;

        protected Boolean doInBackground(String... msg) {

            try (Socket socket = new Socket(MercedesMain.server_tcp, TCP_SERVER_PORT)) {
                String message = msg[0];
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

                out.write(message);
                out.flush();

                String str = in.readLine();
                publishProgress(new String[]{str});
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }

        protected void onProgressUpdate(String... sProgress) {
            super.onProgressUpdate(sProgress);
            if (sProgress[0] == null) return;
            String str = sProgress[0];


            try {
                JSONArray newer = new JSONArray(str);
                for (int i = 0; i < newer.length(); i++) {

                    JSONObject itemobj = newer.getJSONObject(i);
                    String status = itemobj.getString("type");
                    Log.i("misanor", status);

                }
            } catch (JSONException e) {
                Log.e("TCP", "Error parsing data " + e.toString());
            }


        }


    }

    private class Callback extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every link inside this WebView instead of handing it to
            // another app.
            return false;
        }
    }

    /**
     * Fetches recent calls from port 9733 with a 30 s read timeout. The first three items fill the
     * three rows, and only the first supplies the online count; with fewer items, the rows beyond
     * them keep their old text.
     */
    private class TcpClientTaskLastCalls extends AsyncTask<String, String, Boolean> {

        private boolean error = false;

        protected Boolean doInBackground(String... msg) {

            try (Socket socket = new Socket(MercedesMain.server_tcp, 9733)) {
                String message = msg[0];
                socket.setSoTimeout(30000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                out.write(message);
                out.flush();
                String str = in.readLine();
                publishProgress(new String[]{str});
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void onProgressUpdate(String... sProgress) {
            super.onProgressUpdate(sProgress);
            if (sProgress[0] == null) {
                return;
            }
            String str = sProgress[0];

            try {
                JSONArray newer = new JSONArray(str);
                items.clear();
                for (int i = 0; i < newer.length(); i++) {

                    JSONObject itemobj = newer.getJSONObject(i);
                    String taxiid = itemobj.getString("taxi");
                    String zone = itemobj.getString("zone");
                    String onlineCount = itemobj.getString("on");
                    String customer = itemobj.getString("cust");

                    if (i == 0) {
                        LastTaxi1Taxi.setText(zone + " / " + taxiid);
                        LastTaxi1Zone.setText(customer);
                        onlineTaxis.setText("Online:" + onlineCount);
                    }
                    if (i == 1) {
                        LastTaxi2Taxi.setText(zone + " / " + taxiid);
                        LastTaxi2Zone.setText(customer);
                    }
                    if (i == 2) {
                        LastTaxi3Taxi.setText(zone + " / " + taxiid);
                        LastTaxi3Zone.setText(customer);
                    }
                }
            } catch (JSONException e) {
                Log.e("TCP", "Error parsing data " + e.toString());
            }
        }
    }

    /**
     * Position report over a short TCP connection to port 9730. The counter goes up before
     * connecting, so failed attempts also count in PositionTimer's ten-report window.
     */
    private static class udp_send extends AsyncTask<String, String, Boolean> {

        private int TCP_SERVER_PORT = 9730;

        protected Boolean doInBackground(String... msg) {

            MercedesMain.udp_send++;
            Log.d("UDP Send", String.valueOf(MercedesMain.udp_send));
            try (Socket socket = new Socket(MercedesMain.server_tcp, TCP_SERVER_PORT)) {
                String message = msg[0];
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                out.write(message);
                out.flush();
                String str = in.readLine();
                publishProgress(new String[]{str});
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void onProgressUpdate(String... sProgress) {
            super.onProgressUpdate(sProgress);
            if (sProgress[0] == null) {
                return;
            }
            String str = sProgress[0];
            Log.d("Return_String", str);
            // Count positive answers from the server
            if (str.equals("1")) {
                // Only an exact "1" reply counts as answered; any other text is just logged.
                MercedesMain.udp_response++;
            }
        }
    }

    /**
     * Set in onCreate just before the GPS status listener is added; onGpsStatusChanged reads
     * satellites through it.
     */
    LocationManager locManager = null;


    @Override
    public void onInit(int status) {

    }


    /**
     * Tracks whether the tile overlay's colour inversion is on, for menu choice "5".
     */
    Boolean invert_map_colors = false;
    public static MapView map;
    ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
    String stand_name = "";
    String stand_taxis = "";
    String stand_first_taxi = "";
    String stand_stats = "";
    /**
     * Static so static helpers and try_restart can reach the single push receiver that
     * start_service_deacon creates.
     */
    public static MeteorPushReceiver myService;
    Timer timergps = new Timer();
    /**
     * Replaced by a new Timer every time the repeating nearby refresh is chosen.
     */
    Timer nearby_timer = new Timer();


    /**
     * Both handlers are created when the activity is constructed and attach to that thread's
     * looper, where they run handleMessage.
     */
    Exit_From_Stand exitfromstand = new Exit_From_Stand();
    Stand_Update standupdate = new Stand_Update();

    /**
     * Takes positions from the local broadcast sent by the location service. Speed goes from m/s
     * to km/h (5 m/s gives 18.0), heading is rounded, and the position is encoded. All fields are
     * updated before send_position because it reads them; it then applies its own throttle.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Location message = intent.getParcelableExtra("com.misanor.smartaxi.driver.location");
            if (message != null) {
                LastLocation = message;
                LastLat = String.valueOf(message.getLatitude());
                LastLng = String.valueOf(message.getLongitude());
                LastSpeed = String.valueOf(message.getSpeed() * 3.6);
                LastHead = roundNoDecimals(message.getBearing());
                encoded_points = encodeSignedNumber(floor1e5(Double.parseDouble(MercedesMain.LastLat))) + encodeSignedNumber(floor1e5(Double.parseDouble(MercedesMain.LastLng)));
                lastloc = message;
                send_position( );

            }
        }
    }


    /**
     * Registered in onResume and unregistered in onPause with LocalBroadcastManager.
     */
    private MyReceiver myReceiver;

    private class MyPhoneStateListener extends PhoneStateListener {


        /**
         * Stores the GSM signal strength as text in the static signal field.
         */
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            signal = String.valueOf(signalStrength.getGsmSignalStrength());
        }
    }


    public static boolean tostop;

}
