/*
 * Driver sign-in screen. The taxi and password fields take input only from on-screen digit, hyphen
 * and backspace buttons, which write to whichever field has focus. log_in builds one
 * comma-separated request and hands it to TcpClientTask, which opens a socket to the server, sends
 * the request and passes the first reply line back to the UI thread. A reply object of type 7
 * stores the driver's name, phone and taxi in preferences and in static fields of the main
 * activity, then starts that activity; type 8 only closes this screen; any other reply shows an
 * error toast. The static exitnow flag makes any Login instance finish on its next pause or resume
 * once either case has fired.
 */
package com.misanor.smartaxi.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
    /**
     * Application context, kept static so the task can start the main activity with it.
     */
    public static Context LoginContext;
    public ProgressDialog dialog;
    public SharedPreferences settings;
    public SharedPreferences.Editor editor;
    public static boolean gotologin= true;
    public static TextView textv;
    /**
     * Static, so it outlives this instance: once it is set, a later Login finishes as soon as it
     * resumes.
     */
    public static Boolean exitnow = false;
    public final String PREFS_NAME = "com.misanor.smartaxi.driver.xml";
    /**
     * Fields read by log_in are kept here so that a successful reply can save the same trimmed
     * taxi value.
     */
    String temppassword="", temptaxi="";

    EditText password_reader, taxi_reader;


    public Login() {
    }


    /**
     * Dismisses the spinner so it does not stay attached when the screen goes to the background,
     * and closes the screen if a login reply has already ended it.
     */
    @Override
    protected void onPause() {

        super.onPause();
        if (dialog != null)
            dialog.dismiss();

        if(exitnow)
            finish();

    }

    @Override
    protected void onResume() {

        super.onResume();
        if(exitnow)
            finish();

    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.login);
        LoginContext= getApplicationContext();

        taxi_reader = findViewById(R.id.login_taxi);
        password_reader = findViewById(R.id.login_password);
        password_reader.requestFocus();

        dialog= null;




        // Holds the editor for the whole activity because onProgressUpdate writes the reply
        // through it.
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();
        String savedTaxi = settings.getString("taxi", "");

        // A saved taxi of "DEMO" is not pre-filled, so the field starts empty in that case.
        if(!savedTaxi.equals("DEMO"))
            taxi_reader.setText(savedTaxi);



        // TYPE_NULL stops the soft keyboard from opening, so the digit buttons below are the only
        // way to type.
        taxi_reader.setInputType(InputType.TYPE_NULL);



        password_reader.setInputType(InputType.TYPE_NULL);
        // The highlight shows which field the keypad buttons will write to, because every press
        // method acts on the focused field.
        password_reader.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    password_reader.setBackgroundColor(Color.parseColor("#85D6FF"));
                }
                else
                    password_reader.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        });

        taxi_reader.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    taxi_reader.setBackgroundColor(Color.parseColor("#85D6FF"));
                }
                else
                    taxi_reader.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        });


    }
/**
 * On Press button action
 */
    
    public void press1(View v) {
        // Each keypad handler appends its character to the focused field; the two checks are
        // separate, but only one view holds focus at a time.
        if (password_reader.hasFocus())
            password_reader.setText(password_reader.getText()+"1");
        if (taxi_reader.hasFocus())
            taxi_reader.setText(taxi_reader.getText()+"1");
    }
    public void press2(View v) {
        if (password_reader.hasFocus())
            password_reader.setText(password_reader.getText()+"2");
        if (taxi_reader.hasFocus())
            taxi_reader.setText(taxi_reader.getText()+"2");
    }
    public void press3(View v) {
        if (password_reader.hasFocus())
            password_reader.setText(password_reader.getText()+"3");
        if (taxi_reader.hasFocus())
            taxi_reader.setText(taxi_reader.getText()+"3");
    }
    public void press4(View v) {
        if (password_reader.hasFocus())
            password_reader.setText(password_reader.getText()+"4");
        if (taxi_reader.hasFocus())
            taxi_reader.setText(taxi_reader.getText()+"4");
    }
    public void press5(View v) {
        if (password_reader.hasFocus())
            password_reader.setText(password_reader.getText()+"5");
        if (taxi_reader.hasFocus())
            taxi_reader.setText(taxi_reader.getText()+"5");
    }
    public void press6(View v) {
        if (password_reader.hasFocus())
            password_reader.setText(password_reader.getText()+"6");
        if (taxi_reader.hasFocus())
            taxi_reader.setText(taxi_reader.getText()+"6");
    }
    public void press7(View v) {
        if (password_reader.hasFocus())
            password_reader.setText(password_reader.getText()+"7");
        if (taxi_reader.hasFocus())
            taxi_reader.setText(taxi_reader.getText()+"7");
    }
    public void press8(View v) {
        if (password_reader.hasFocus())
            password_reader.setText(password_reader.getText()+"8");
        if (taxi_reader.hasFocus())
            taxi_reader.setText(taxi_reader.getText()+"8");
    }
    public void press9(View v) {
        if (password_reader.hasFocus())
            password_reader.setText(password_reader.getText()+"9");
        if (taxi_reader.hasFocus())
            taxi_reader.setText(taxi_reader.getText()+"9");
    }
    public void press0(View v) {
        if (password_reader.hasFocus())
            password_reader.setText(password_reader.getText()+"0");
        if (taxi_reader.hasFocus())
            taxi_reader.setText(taxi_reader.getText()+"0");
    }
    /**
     * Appends a hyphen rather than a digit.
     */
    public void pressp(View v) {
        if (password_reader.hasFocus())
            password_reader.setText(password_reader.getText()+"-");
        if (taxi_reader.hasFocus())
            taxi_reader.setText(taxi_reader.getText()+"-");
    }
    /**
     * Removes the last character. On an empty field, substring(0, -1) throws, and the empty catch
     * turns that into a no-op.
     */
    public void pressb(View v) {
        if (password_reader.hasFocus())
        {try {
                String shortened = password_reader.getText().toString().substring(0, password_reader.getText().length() - 1);
                password_reader.setText(shortened);
            }
            catch (Exception e) {

            }
        }

        if (taxi_reader.hasFocus())
        {try {
            String shortened = taxi_reader.getText().toString().substring(0, taxi_reader.getText().length() - 1);
            taxi_reader.setText(shortened);
        }
        catch (Exception e) {
        }
    }
}





/**
 * log in
 */
    public void log_in(View v) {
        // Reads the field text at the moment of the press; the task takes its own copy in the
        // message string.
        temptaxi = taxi_reader.getText().toString();

        temppassword = password_reader.getText().toString();

        // If either field is empty the press does nothing and no message is shown.
        if (temptaxi.length() != 0 && temppassword.length() != 0) {
            String verName = "";
            PackageInfo pInfo = null;
            TcpClientTask task = new TcpClientTask();

            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            verName = pInfo.versionName;
            // Fields are trimmed and joined by commas. For example, taxi "12 " and password "345"
            // give "7,12,345,<imei>,<version>". THREAD_POOL_EXECUTOR lets the task run alongside
            // other AsyncTasks instead of queuing behind them.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "7," + temptaxi.trim() + "," + temppassword.trim() + "," + MercedesMain.imei + "," + verName );
        }
    }


/**
 * Exit button
 */
    public void Return(View v) {
        // Ends the whole process, not just this activity.
        gotologin = false;
        android.os.Process.killProcess(android.os.Process.myPid());
    }



/**
 * Socket client that waits for  server's reply
 */
    private class TcpClientTask extends AsyncTask<String, String, Boolean>
    {
        /**
         * Server port
         */
        private int TCP_SERVER_PORT = MercedesMain.server_port1;
        /**
         * Written on the UI thread by onCancelled and read by the background wait loop, so it is
         * volatile.
         */
        private volatile boolean running = true;


       @Override
        protected void onCancelled() {
            running=false;
        }

        protected void onPreExecute() {
            // Stored in the outer field so that onPause and the task callbacks can dismiss the
            // same dialog.
            dialog = new ProgressDialog(Login.this);
            dialog.setMessage("Σύνδεση...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            // The only way to close the spinner early, because setCancelable(false) ignores the
            // back key.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ακύρωση", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    cancel(true);
                }
            });
            dialog.show();

        }




        protected Boolean doInBackground(final String... message) {
            BufferedReader inputReader;
            BufferedWriter out;
            try (Socket socketlocal = new Socket()) {
                // A connect timeout of 15000 ms; try-with-resources closes the socket after the
                // first reply line or on any failure.
                socketlocal.connect(new InetSocketAddress(MercedesMain.server_tcp, TCP_SERVER_PORT), 15000);
                inputReader = new BufferedReader(new InputStreamReader(socketlocal.getInputStream()));
                out = new BufferedWriter(new OutputStreamWriter(socketlocal.getOutputStream()));
                out.write(message[0]);
                out.flush();
                // Spins without sleeping until reply bytes arrive, and returns early once running
                // has been cleared.
                while (!inputReader.ready()) {
                    if (!running)
                        return false;
                }
                // Only the first line is used. publishProgress hands it to onProgressUpdate on the
                // UI thread.
                publishProgress(inputReader.readLine());
            } catch (SocketTimeoutException e) {

                e.printStackTrace();
                dialog.dismiss();
            } catch (UnknownHostException e) {

                dialog.dismiss();
                e.printStackTrace();
            } catch (IOException e) {

                dialog.dismiss();
                e.printStackTrace();
            }

            // The result is false on every path; onPostExecute ignores it.
            return false;
        }

        /**
         * Handling server's response
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Expects a JSON array such as [{"type":"7","n":"…","p":"…"}], scanned in order until
            // the first type 7 or 8.
            String jsonString = values[0];
            try {
                JSONArray jArray = new JSONArray(jsonString);

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = jArray.getJSONObject(i);
                    String type = jObject.getString("type");

                    Log.i("misanor", type);
                    // Type 8 closes the screen without saving anything or starting another
                    // activity.
                    if( type.equals("8"))
                    {
                        exitnow=true;
                        finish();
                        return;
                    }
                    if (type.equals("7")) {
                        // Name, phone and taxi are saved to preferences, so the taxi is pre-filled
                        // on the next launch, and are also set on the main activity's static
                        // fields before it starts.
                        editor.putString("name", jObject.getString("n"));
                        editor.putString("phone", jObject.getString("p"));
                        editor.putString("taxi", temptaxi.trim());
                        editor.commit();
                        MercedesMain.name = jObject.getString("n");
                        MercedesMain.phone = jObject.getString("p");
                        MercedesMain.taxi = temptaxi.trim();
                        gotologin =true;
                        Intent intent = new Intent(LoginContext, MercedesMain.class);
                        // NEW_TASK is required because the activity is started from the
                        // application context, not from this activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LoginContext.startActivity(intent);
                        exitnow = true;
                        finish();
                        return;
                    }
                }
                // Reached only when no object in the array had type 7 or 8, including an empty
                // array.
                dialog.dismiss();

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_layout,
                        findViewById(R.id.toast_layout_root));
                TextView text = layout.findViewById(R.id.text);
                text.setText("Λάθος Ταξί ή Κωδικός");
                text.setTextColor(Color.RED);
                text.setTextSize(18);
                Toast toast = new Toast(getApplicationContext());
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);

                toast.show();


            } catch (JSONException e) {

                dialog.dismiss();
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_layout,
                        findViewById(R.id.toast_layout_root));

                TextView text = layout.findViewById(R.id.text);
                text.setText("Λάθος Ταξί ή Κωδικός");
                text.setTextColor(Color.RED);
                text.setTextSize(30);
                Toast toast = new Toast(getApplicationContext());
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
            }


        }


        /**
         * Runs after doInBackground returns; it does not run if the task was cancelled.
         */
        protected void onPostExecute(Boolean nothing) {
            dialog.dismiss();

        }
    }

}
