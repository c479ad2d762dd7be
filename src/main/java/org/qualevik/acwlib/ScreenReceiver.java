/*
 * Handles the screen and battery broadcasts that ACWApplication registers it for. Screen off
 * pauses the minute-tick receiver, and screen on resumes it and refreshes every widget at once.
 * Battery changes go to the shared BatteryStatus.
 */
package org.qualevik.acwlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.qualevik.utils.Log;

public class ScreenReceiver extends BroadcastReceiver {
	public static String TAG="ScreenReceiver";
    public ScreenReceiver(ACWApplication acw) {
		super();
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// ACWApplication registers this receiver on itself, so the application context is an ACWApplication.
		ACWApplication acw=(ACWApplication)context.getApplicationContext();
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Log.v(TAG,"Stopping receivers");
			acw.pause();
		}
		else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			// A failure in the battery update is logged and dropped, so later broadcasts are still
			// handled.
			try {
				acw.getBatteryStatus().update(intent);
			} catch (Exception e) {
				Log.d(TAG,"Error while updating battery info: "+e.toString());
			}
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Log.v(TAG,"Resuming receivers");
			acw.resume();			
			UpdateService.updateAll(context);
		}
	}
}
