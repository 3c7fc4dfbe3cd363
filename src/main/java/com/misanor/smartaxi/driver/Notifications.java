/*
 * Binds the cursor from DatabaseHelper2.fetchAllCalls to a list, mapping the notification text,
 * date and time columns to the row layout's three text views.
 */
package com.misanor.smartaxi.driver;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The saved messages, newest first. Opening it marks them read.
 */
public class Notifications extends Activity {
	private DatabaseHelper2 helper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications);
		MercedesMain.reset_messages();
		helper = new DatabaseHelper2(this);
		((ListView) findViewById(R.id.notifications_list)).setAdapter(new SimpleCursorAdapter(this,
				R.layout.notification_row, helper.fetchAllCalls(),
				new String[] { DatabaseHelper2.KEY_NOTIFICATIONS, DatabaseHelper2.KEY_DATE, DatabaseHelper2.KEY_TIME },
				new int[] { R.id.row_text, R.id.row_date, R.id.row_time }, 0));
	}

	@Override
	protected void onDestroy() {
		// The helper lives as long as the screen because the list's cursor comes from it.
		helper.close();
		super.onDestroy();
	}
}
