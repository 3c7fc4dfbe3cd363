/*
 * Builds the offer text from MercedesMain's static Call_ fields: one line each for the zone, the
 * address with its number, the area, the destination and the comments. It then starts the offer
 * sound through playSoundanaggelia.
 */
package com.misanor.smartaxi.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The call offer: shows the call, sounds until the driver accepts or rejects it.
 */
public class quest extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quest);
		((TextView) findViewById(R.id.quest_call)).setText(MercedesMain.Call_Zone + "\n"
				+ MercedesMain.Call_Address + " " + MercedesMain.Call_No + "\n" + MercedesMain.Call_Area
				+ "\n" + MercedesMain.Call_Destination + "\n" + MercedesMain.Call_Comments);
		try {
			MercedesMain.playSoundanaggelia(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void accept(View v) {
		stopSound();
		MercedesMain.send_accept();
		finish();
	}

	public void reject(View v) {
		stopSound();
		MercedesMain.send_reject();
		finish();
	}

	/**
	 * Stops, releases and nulls the shared MercedesMain.mMediaPlayer; any exception, for example
	 * from a null player, is ignored so that accept and reject still send and finish.
	 */
	private void stopSound() {
		try {
			MercedesMain.mMediaPlayer.stop();
			MercedesMain.mMediaPlayer.reset();
			MercedesMain.mMediaPlayer.release();
			MercedesMain.mMediaPlayer = null;
		} catch (Exception e) {
		}
	}
}
