/*
 * Trims the typed text and, if anything is left, sends it on a pool thread as one comma-separated
 * request through SetStand.request; only a non-null reply shows the sent toast and closes the
 * screen, so a failed send leaves it open.
 */
package com.misanor.smartaxi.driver;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

/**
 * Sends a text message from the driver to the server.
 */
public class SendMessage extends Activity {
	EditText text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmessage);
		text = findViewById(R.id.message_text);
	}

	public void send(View v) {
		String message = text.getText().toString().trim();
		if (message.length() != 0) {
			// The request is "40," then MercedesMain.taxinow, then the text; for example, taxi 12
			// sending hello gives "40,12,hello".
			new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					"40," + MercedesMain.taxinow + "," + message);
		}
	}

	private class TcpClientTask extends AsyncTask<String, String, String> {

		protected String doInBackground(String... params) {
			try {
				return SetStand.request(params[0]);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		protected void onPostExecute(String reply) {
			if (reply != null) {
				Toast.makeText(SendMessage.this, "Το μήνυμα στάλθηκε", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
}
