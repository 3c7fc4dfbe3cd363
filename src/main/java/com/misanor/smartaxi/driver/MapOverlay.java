/*
 * A touch-only osmdroid overlay that draws nothing. When the map is dragged, it turns off the main
 * activity's full-map refresh flag and hides and stops the car view.
 */
package com.misanor.smartaxi.driver;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapOverlay extends Overlay {


		public MapOverlay(Context ctx) {
			super(ctx);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView view) {
			int action = e.getAction();
			Log.d("misanor", String.valueOf(action));
			switch (action) {
			default: 
				break;
			case MotionEvent.ACTION_MOVE:
				MercedesMain.refreshmapall = false;
				MercedesMain.car.setVisibility(View.INVISIBLE);
				MercedesMain.car.clearAnimation();
				break;
			}
			// Returning false leaves the event for the map and other overlays, so panning still
			// works.
			return false;
		}

		@Override
		public void draw(Canvas c, MapView view, boolean flag) {
		}
}
