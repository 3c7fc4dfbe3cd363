/*
 * Reads Routing_App from the MercedesMain.PREFS_NAME preferences, defaulting to "Google", and
 * checks the radio button whose label equals it. Picking another button saves its label to both
 * MercedesMain.Routing_App and the preferences, then closes the screen.
 */
package com.misanor.smartaxi.driver;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Choice of the navigation app that start_mireo and googlemaps open.
 */
public class setup extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		final SharedPreferences settings = getSharedPreferences(MercedesMain.PREFS_NAME, MODE_PRIVATE);
		String current = settings.getString("Routing_App", "Google");
		RadioGroup group = findViewById(R.id.routing_app);
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton choice = (RadioButton) group.getChildAt(i);
			// Matching is by the button's visible text, so a stored value that equals no label
			// leaves every button unchecked.
			choice.setChecked(choice.getText().toString().equals(current));
		}
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				MercedesMain.Routing_App = ((RadioButton) findViewById(checkedId)).getText().toString();
				settings.edit().putString("Routing_App", MercedesMain.Routing_App).commit();
				finish();
			}
		});
	}
}
