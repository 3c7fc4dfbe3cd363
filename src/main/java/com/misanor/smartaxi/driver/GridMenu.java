/*
 * Shows the menu_entries string array as a grid; a tap finishes the screen with RESULT_OK and the
 * tapped position in the "result" extra.
 */
package com.misanor.smartaxi.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

/**
 * The menu: a tap hands the entry's number back to MercedesMain under the "result" extra.
 */
public class GridMenu extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridmenu);
		GridView grid = findViewById(R.id.menu_grid);
		grid.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.menu_entries)));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent();
				// The zero-based position is sent as text, so tapping the third entry hands back
				// "2".
				i.putExtra("result", String.valueOf(position));
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}
}
