/*
 * On opening, sends "18," with the taxi number and MercedesMain.encoded_points on a pool thread,
 * then parses the one-line reply as a JSON array whose first object carries "p" and "s". request
 * is also the one-shot TCP call that SendMessage uses.
 */
package com.misanor.smartaxi.driver;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a place in the stand at the taxi's position and shows the answer.
 */
public class SetStand extends Activity {
	TextView answer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setstand);
		answer = findViewById(R.id.setstand_text);
		new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				"18," + MercedesMain.taxinow + "," + MercedesMain.encoded_points);
	}

	public void returntomain(View v) {
		finish();
	}

	/**
	 * Sends the request with no line terminator to the server and returns its one reply line.
	 */
	static String request(String message) throws IOException {
		// Each request opens a new connection to server_tcp on server_port1; the finally block
		// closes it even when the write or the read fails.
		Socket socket = new Socket(MercedesMain.server_tcp, MercedesMain.server_port1);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			out.write(message);
			out.flush();
			// Returns null when the server closes without sending a line; an IOException goes to
			// the caller.
			return in.readLine();
		} finally {
			socket.close();
		}
	}

	private class TcpClientTask extends AsyncTask<String, String, String> {

		protected String doInBackground(String... params) {
			try {
				return request(params[0]);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		protected void onPostExecute(String reply) {
			// A failed request leaves the answer text unchanged.
			if (reply == null) {
				return;
			}
			try {
				JSONObject itemobj = new JSONArray(reply).getJSONObject(0);
				String priority = itemobj.getString("p");
				String stand_name = itemobj.getString("s");
				// An "s" of "Penalty" shows a penalty notice with "p" as its reason, and both
				// being "None" shows an out-of-stand notice. Any other reply is a stand name and
				// priority, which is shown and posted to MercedesMain.Stand_Update under the keys
				// priority and standdata.
				if (stand_name.equals("Penalty")) {
					answer.setText("ΠΡΟΣΟΧΗ.Είστε τιμωρημένος.\n Αιτιολογία: " + priority);
				} else if (stand_name.equals("None") && priority.equals("None")) {
					answer.setText("ΠΡΟΣΟΧΗ.Δεν είστε σε όρια πιάτσας");
				} else {
					answer.setText(stand_name + "\n" + priority);
					Message msgObj = new Message();
					Bundle b = new Bundle();
					b.putString("priority", priority);
					b.putString("standdata", stand_name);
					msgObj.setData(b);
					new MercedesMain.Stand_Update().sendMessage(msgObj);
				}
			} catch (JSONException e) {
				Log.e("TCP", "Error parsing data " + e.toString());
			}
		}
	}
}
