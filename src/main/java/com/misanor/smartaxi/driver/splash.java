/*
 * Runs at app start to show the installed version, give the device a lasting random identifier,
 * and take the user through the overlay, battery-optimization and location permission prompts
 * before opening Login. onCreate loads the identifier from private preferences or creates it, then
 * publishes it through the static guid and MercedesMain.imei. If fine location is missing it is
 * requested, and the flow resumes in onRequestPermissionsResult. If it is already held, Android 11
 * and later go on to background location through requestPermissionBackground, and older releases
 * go straight to Login. Request codes 101 and 102 tell the two permission results apart, and a
 * refusal leads to a dialog whose No button ends the process.
 */
package com.misanor.smartaxi.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.UUID;

public class splash extends Activity {
    /**
     * Static so it can be read without an instance of this activity; it is set to the application
     * context, not the activity itself.
     */
    public static Context mcontext;
    TextView splashver;
    /**
     * Per-install identifier, read from the preferences key "guid" or created once in onCreate.
     */
    public static String guid;
    SharedPreferences settings;
    String PREFS_NAME = "com.misanor.smartaxi.driver.xml";
    SharedPreferences.Editor editor;
    /**
     * Request code for the fine location prompt; onRequestPermissionsResult matches on it to
     * choose the next step.
     */
    public static final int REQUEST_CODE_PERMISSIONS_FINE = 101;
    /**
     * Request code for the background location prompt, used both by the direct request and by the
     * rationale dialog's button.
     */
    public static final int REQUEST_CODE_PERMISSIONS_BACKGROUND = 102;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        mcontext = this.getApplicationContext();
        splashver = findViewById(R.id.splashver);
        // Private preferences file named by PREFS_NAME; it keeps the guid across launches.
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName;
        splashver.setText("Version="+ version);
        guid = settings.getString("guid", "");
        // The empty default means no identifier has been stored yet, so one is generated and
        // saved; later launches reuse the stored value.
        if (guid.equals("")) {
            //  Generate UUID
            guid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putString("guid", guid);
            // commit writes synchronously, so the value is stored before the identifier is handed
            // on below.
            editor.commit();
        }
        MercedesMain.imei = guid;
        //  Pop draw over over other apps if not set already
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent overlayIntent = new Intent();
            final String packagename = getPackageName();
            // canDrawOverlays exists only from API 23, hence the version guard. The settings
            // screen opens only when the grant is missing, and onCreate carries on without waiting
            // for the user.
            if (!Settings.canDrawOverlays(this)) {
                overlayIntent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                overlayIntent.setData(Uri.parse("package:" + packagename));
                startActivity(overlayIntent);
            }
        }
        //  Check and handle location services
        if(
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
        )
        {
            // The answer arrives later in onRequestPermissionsResult with code 101, which then
            // asks for background location or opens Login; this call does not wait for it.
            checkPermissionFine();
            //  If needed pop location exemption from power savings options if not set already
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent batteryIntent = new Intent();
                final String packagename = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // Opens the system prompt to exempt this package from battery optimization only
                // when it is not already exempt; this is reached only on the branch where fine
                // location was missing.
                if (!pm.isIgnoringBatteryOptimizations(packagename)) {
                    batteryIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    batteryIntent.setData(Uri.parse("package:" + packagename));
                    startActivity(batteryIntent);
                }
            }
        } else {
            // On Android 11 (R) and later, background location is asked for in a second, separate
            // step; earlier releases go directly to Login.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestPermissionBackground();
            } else {
                startActivity(new Intent(this, Login.class));
                // finish takes the splash off the back stack, so pressing Back in Login does not
                // return here.
                finish();
            }
        }
    }
    private void checkPermissionFine() {
        // The list ends up with at most one entry, fine location, and only when it is not yet
        // granted; if the permission is already held, the array is empty.
        ArrayList<String> listPermissionsNeeded = new ArrayList<>();
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        String[] requiredPermissions = new String[listPermissionsNeeded.size()];
        requiredPermissions = listPermissionsNeeded.toArray(requiredPermissions);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Activity.requestPermissions exists only from API 23 (M), hence the guard; below that
            // no prompt is shown.
            requestPermissions(requiredPermissions, REQUEST_CODE_PERMISSIONS_FINE);
        }
    }
    private void requestPermissionBackground() {
        String PERMISSION = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        // This returns true only after an earlier denial; on a first request background location
        // is asked for straight away.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION)) {
            //  Display dialog giving permission need...
            Log.i("Misanor", "Displaying permission rationale to provide additional context.");
            // The rationale dialog offers No, which ends the app, or a button that issues the
            // background request again with code 102, so its answer returns to
            // onRequestPermissionsResult.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("SmartTaxi Driver");
            // The message has an English part followed by a Greek part.
            alertDialogBuilder.setMessage("SmartTaxi Driver collects and store location data to ensure best accurate geolocation so you can claim rides , even when the app is in background or not in use."+"\"\n"+"Η εφαρμογή χρειάζεται πρόσβαση τοποθεσίας στο παρασκήνιο για να μπορούμε να γνωρίζουμε την ακριβή θεση σας ακόμη και εαν πλοηγείσται με αλλη εφαρμογή ή ελεγχεται τα email σας, ετσι ωστε να μπορείται να διεκδικήσετε κλήσεις που βρίσκονται πραγματικά κοντά σας."+"Ετσι έχουμε την γρηγορότερη εξυπηρέτιση του επιβατικού κοινού.");
            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    //  End application
                    finish();
                    // finish alone closes only this activity; killProcess then ends the whole app
                    // process.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }});
            alertDialogBuilder.setNeutralButton("Application Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(splash.this, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_CODE_PERMISSIONS_BACKGROUND);
                }});
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (ContextCompat.checkSelfPermission(this, PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            // Reached when no rationale is due but the permission is still missing; asks directly
            // with code 102.
            ActivityCompat.requestPermissions(this, new String[] {PERMISSION}, REQUEST_CODE_PERMISSIONS_BACKGROUND);
        } else {
            // Background location is already held; continue to login.
            startActivity(new Intent(this, Login.class));
            finish();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] strings, int[] grantResults) {
        Log.i("Misanor", "onRequestPermissionResult");
        // Example: if code 101 is granted, Android 11 and later move on to
        // requestPermissionBackground and older releases open Login. If it is denied, this block
        // does nothing and the check below handles it.
        if (requestCode == REQUEST_CODE_PERMISSIONS_FINE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you receive empty arrays.
                Log.i("Misanor", "User interaction was cancelled.");
            }
            else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    requestPermissionBackground();
                } else {
                    startActivity(new Intent(this, Login.class));
                    finish();
                }
            }
        }
        // A refused fine location gets the same explanation as a refused background location.
        if (requestCode == REQUEST_CODE_PERMISSIONS_BACKGROUND || requestCode == REQUEST_CODE_PERMISSIONS_FINE
                && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Because && binds tighter than ||, this block runs for every code 102 result, but for
            // code 101 only when a non-empty result was refused. So a granted or empty 101 result
            // is not acted on twice.
            if (grantResults.length <= 0) {
                Log.i("Misanor", "User interaction was cancelled.");
            }
            else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //  Permission was granted.
                Log.i("Misanor", "Permission granted, updates requested, starting location updates");
                // A granted background result (code 102) ends the permission flow and opens Login.
                startActivity(new Intent(this, Login.class));
                finish();
            }
            else {
                //  Display a dialog with an explanation and a button to open the app settings.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // Reached for a refused 102 result or a refused 101 result; this dialog shows only
                // the English part of the message.
                alertDialogBuilder.setTitle("SmartTaxi Driver");
                alertDialogBuilder.setMessage("SmartTaxi Driver collects and store location data to ensure best accurate geolocation so you can claim rides , even when the app is in background or not in use."+"\"\n");
                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        //  End application
                        finish();
                        // As in the rationale dialog, No closes the activity and then kills the
                        // process.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }});
                alertDialogBuilder.setNeutralButton("Application Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //  Deep link to app settings
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Opens the system details page for the package named by this literal, in
                        // a new task, where the user can grant location by hand.
                        Uri uri = Uri.fromParts("package", "com.misanor.smartaxi.driver", null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }});
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }
}
