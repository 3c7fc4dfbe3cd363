/*
 * Shows a full-screen table of taxi stands fetched from the server. onCreate shows a progress
 * dialog that the back key cannot dismiss and starts TcpClientTask, which sends one request over a
 * TCP socket to MercedesMain's server and reads back one line. That line reaches onProgressUpdate
 * on the UI thread. There it is Base64-decoded and zlib-inflated into a JSON array, then drawn
 * into the static table as a header row plus one row per stand. The dialog's cancel button and
 * returntomain both close the activity.
 */
package com.misanor.smartaxi.driver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetStands extends Activity {

	static ListView listv;
	String stand_name = "";
	String stand_taxis = "";
	String stand_first_taxi = "";
	String stand_stats = "";
	ProgressDialog dialog;
	/**
	 * Static, reassigned on each onCreate and filled by the task; row holds whichever row was
	 * built last.
	 */
	public static TableLayout table;
	public static TableRow row;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_get_stands);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		table = findViewById(R.id.tableLayout1);
		dialog = new ProgressDialog(this);
		dialog.setMessage("ΠΑΡΑΚΑΛΩ ΠΕΡΙΜΕΝΕΤΕ...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setButton(Dialog.BUTTON_NEGATIVE, "Ακύρωση",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		dialog.show();
		// The request is "22," followed by the taxi value; the thread pool executor lets it run
		// alongside other AsyncTasks instead of queuing on the serial default.
		new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				"22," + MercedesMain.taxi);
	}

	/**
	 * Hands RESULT_OK with extra "result" = "101" back to the launching activity, then closes.
	 */
	public void returntomain(View v) {
		Intent i = new Intent();
		i.putExtra("result", "101");
		setResult(RESULT_OK, i);
		finish();
	}

	private class TcpClientTask extends AsyncTask<String, String, Boolean> {
		/**
		 * Read once when the task is constructed, so a later change to server_port1 does not
		 * affect a task already created.
		 */
		private int TCP_SERVER_PORT = MercedesMain.server_port1;

		/**
		 * Writes the request with no line terminator and passes only the first reply line to the
		 * UI thread; the socket closes when the try block ends, and the method returns false in
		 * every case.
		 */
		protected Boolean doInBackground(String... params) {
			try (Socket socketClient = new Socket(MercedesMain.server_tcp,
						TCP_SERVER_PORT)) {
				String message = params[0];
				BufferedReader in = new BufferedReader(new InputStreamReader(
						socketClient.getInputStream()));
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
						socketClient.getOutputStream()));
				out.write(message);
				out.flush();
				publishProgress(in.readLine());
			} catch (UnknownHostException e1) {
				e1.printStackTrace();

			} catch (IOException e1) {
				e1.printStackTrace();

			}

			return false;
		}

		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// readLine gives null when the server closes without sending a line; in that case
			// nothing is drawn.
			if (values[0] == null) {
				return;
			}
			String xml = values[0];
			byte[] messageBytes = Base64.decode(xml, Base64.DEFAULT);
			// inflate the decoded payload into the JSON text
			try {
				// Copies the bytes into an array one byte longer that ends in a zero byte, then
				// inflates it byte by byte until the stream ends.
				byte[] temp = new byte[messageBytes.length + 1];
				System.arraycopy(messageBytes, 0, temp, 0, messageBytes.length);
				temp[messageBytes.length] = 0;
				ByteArrayInputStream byteArray = new ByteArrayInputStream(temp);
				InflaterInputStream decompresser = new InflaterInputStream(
						byteArray);
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
						512);
				int theInt;
				while ((theInt = decompresser.read()) != -1) {
					byteArrayOutputStream.write(theInt);

				}
				byteArrayOutputStream.close();
				xml = byteArrayOutputStream.toString();
			} catch (IOException e) {
				printIoError(e);
				// An empty string makes new JSONArray throw, so after a failed inflate only the
				// header row appears and the parse error is logged.
				xml = "";
			}
			try {
				dialog.cancel();
				int txtsize = 0;
				// Text size is 15 for "normal" and 22 for "large"; any other density value leaves
				// it at 0.
				if (MercedesMain.screen_density.equalsIgnoreCase("normal")) {
					txtsize = 15;
				} else if (MercedesMain.screen_density.equalsIgnoreCase("large")) {
					txtsize = 22;
				}
				// The header row of five captions is added before parsing, so it appears even when
				// the JSON is invalid.
				row = new TableRow(GetStands.this);
				TextView c1 = new TextView(GetStands.this);
				c1.setText("Πιάτσα");
				c1.setTextSize(txtsize);
				TextView c2 = new TextView(GetStands.this);
				c2.setText("Σύνολο");
				c2.setTextSize(txtsize);
				TextView c3 = new TextView(GetStands.this);
				c3.setText("Σειρά");
				c3.setTextSize(txtsize);
				TextView c4 = new TextView(GetStands.this);
				c4.setText("Σε 2 Ώρες");
				c4.setTextSize(txtsize);
				TextView c5 = new TextView(GetStands.this);
				c5.setText("Αναμονή");
				c5.setTextSize(txtsize);
				row.addView(c1);
				row.addView(c2);
				row.addView(c3);
				row.addView(c4);
				row.addView(c5);
				table.addView(row, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
				int cc = 0;
				// Each element must be an object with string keys s, t, ft and sc, shown in the
				// first four columns; a missing key throws JSONException, which ends the loop and
				// keeps the rows already added.
				JSONArray json = new JSONArray(xml);
				for (int i = 0; i < json.length(); i++) {
					JSONObject anObject = json.getJSONObject(i);
					cc++;
					Log.d("misanor", json.getString(0));
					stand_name = anObject.getString("s");
					stand_taxis = anObject.getString("t");
					stand_first_taxi = anObject.getString("ft");
					stand_stats = anObject.getString("sc");
					row = new TableRow(GetStands.this);
					// cc starts at 1 for the first stand, so odd-numbered stands get one
					// background color and even-numbered ones the other.
					if (cc % 2 == 0)
						row.setBackgroundColor(Color.parseColor("#81C7DC"));
					else
						row.setBackgroundColor(Color.parseColor("#ACE481"));
					TextView th_text1 = new TextView(GetStands.this);
					th_text1.setText(stand_name);
					th_text1.setTextSize(txtsize);
					// A stand whose t value is "0" gets its first column in red.
					if (stand_taxis.equals("0"))
						th_text1.setTextColor(Color.RED);
					else
						th_text1.setTextColor(Color.BLACK);
					TextView th_text2 = new TextView(GetStands.this);
					th_text2.setText(stand_taxis);
					th_text2.setTextSize(txtsize);
					th_text2.setTextColor(Color.BLACK);
					TextView th_text3 = new TextView(GetStands.this);
					th_text3.setText(stand_first_taxi);
					th_text3.setTextSize(txtsize);
					th_text3.setTextColor(Color.BLACK);
					TextView th_text4 = new TextView(GetStands.this);
					th_text4.setText(stand_stats);
					th_text4.setTextSize(txtsize);
					th_text4.setTextColor(Color.BLACK);
					// parseInt needs sc to be an integer string. The fifth column is 120
					// integer-divided by it, or 120 when it is 0; for example, sc "7" gives 17.
					int st = Integer.parseInt(stand_stats);
					int pr = 120;
					if (st != 0)
						pr = 120 / st;
					TextView th_text5 = new TextView(GetStands.this);
					th_text5.setText(pr + " Λ");
					th_text5.setTextSize(txtsize);
					th_text5.setTextColor(Color.BLACK);

					row.addView(th_text1);
					row.addView(th_text2);
					row.addView(th_text3);
					row.addView(th_text4);
					row.addView(th_text5);
					table.addView(row, new TableLayout.LayoutParams(
							TableLayout.LayoutParams.WRAP_CONTENT,
							TableLayout.LayoutParams.WRAP_CONTENT));

				}
			} catch (JSONException e) {
				Log.e("TCP", "Error parsing data " + e.toString());
			}

		}

	}

	/**
	 * Inflates the string's UTF-8 bytes directly, without Base64 decoding, using the same
	 * zero-padded byte loop as onProgressUpdate. The result is decoded with the platform default
	 * charset, and the method returns null if an IOException occurs.
	 */
	public static String unzipString(String messageBytes) {
		String data = null;
		try {
			byte[] x = messageBytes.getBytes("UTF-8");
			byte[] temp = new byte[x.length + 1];
			System.arraycopy(x, 0, temp, 0, x.length);
			temp[x.length] = 0;
			ByteArrayInputStream byteArray = new ByteArrayInputStream(temp);
			InflaterInputStream decompresser = new InflaterInputStream(
					byteArray);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
					512);
			int theInt;
			while ((theInt = decompresser.read()) != -1) {
				byteArrayOutputStream.write(theInt);

			}
			byteArrayOutputStream.close();
			data = byteArrayOutputStream.toString();
		} catch (IOException e) {
			printIoError(e);
		}

		return data;

	}

	/**
	 * Writes to standard output instead of Log, so the message carries no log tag.
	 */
	private static void printIoError(final IOException e) {
		System.out.println("IO Exception: " + e.getMessage());

	}

}
