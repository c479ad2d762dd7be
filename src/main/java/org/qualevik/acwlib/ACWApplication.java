/*
 * Application subclass that wires up the widget's background refresh when the process starts.
 * onCreate builds the shared BatteryStatus and registers a receiver for screen on/off and battery
 * broadcasts. It then prepares a minute-tick receiver and a repeating alarm that broadcasts to
 * ACWProvider, refreshes all widgets at once and starts UpdateService. start() and stop() pair the
 * alarm with the tick receiver through resume() and pause(). Network location updates can be sent
 * to UpdateService as a PendingIntent and later removed.
 */
package org.qualevik.acwlib;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.SystemClock;

import org.qualevik.utils.Log;

public class ACWApplication extends Application {
	private BatteryStatus batteryStatus;
	private TickReceiver tickReceiver;
	private IntentFilter mFilter;
	private AlarmManager mAlarm;
	private PendingIntent mIntent;
	private PendingIntent locationIntent;
	private static String TAG="App";
	public Long lastLocationUpdate=Long.valueOf(0);
	
	public void onCreate() {
		super.onCreate();
		Log.d(TAG,"onCreate()");
		batteryStatus = new BatteryStatus(this);
		UpgradeHelper.upgrade(this);
		tickReceiver=new TickReceiver(this);
		mFilter=new IntentFilter();
		mFilter.addAction("android.intent.action.TIME_TICK");
		mFilter.addAction("android.intent.action.TIME_SET");
		mFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
		ScreenReceiver screenReceiver=new ScreenReceiver(this);
		IntentFilter sfilter=new IntentFilter();
		sfilter.addAction("android.intent.action.BATTERY_CHANGED");
		sfilter.addAction("android.intent.action.SCREEN_ON");
        sfilter.addAction("android.intent.action.SCREEN_OFF");		
        // This receiver stays registered for the life of the process; stop() and pause() leave it
        // in place, so screen and battery broadcasts keep arriving.
        registerReceiver(screenReceiver, sfilter);
		mAlarm=(AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent=new Intent(this,ACWProvider.class);
		// Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent, which is what
		// lets stop() cancel the alarm through mIntent.
		mIntent=PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Log.v(TAG,UpdateService.class.toString());
		UpdateService.updateAll(this);
		startService(new Intent(this,UpdateService.class));
		// start() uses mAlarm, mIntent and mFilter, so it has to run after all three are set.
		start();
	}
	
	public BatteryStatus getBatteryStatus() {
		return batteryStatus;
	}
	
	public void onTerminate() {
		Log.v(TAG, "onTerminate()");
		stop();
	}
	
	public void resume() {
		// ScreenReceiver calls this on screen on and pause() on screen off, so minute ticks are
		// only received while the screen is on.
		registerReceiver(tickReceiver, mFilter);
	}
	
	public void pause() {
		// unregisterReceiver throws if the receiver is not registered, so the catch lets pause()
		// run again, for example stop() after a screen-off pause.
		try {
			if (tickReceiver!=null)
				unregisterReceiver(tickReceiver);
		} catch (Exception e) {
			Log.d(TAG,"Error unregistering receiver");
		}
	}
		
	public void registerLocationReceiver() {
		Intent intent=new Intent("org.qualevik.acw.LOCATION");
		intent.setClass(this, UpdateService.class);
		// Stored so removeLocationReceiver can hand the same PendingIntent to removeUpdates.
		locationIntent=PendingIntent.getService(this, 0, intent, 0);
		LocationManager lManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// A minimum time and distance of 0 asks for every fix the network provider produces.
		lManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationIntent);
	}
	
	public void removeLocationReceiver() {
		Log.v(TAG,"Removing location receiver");
		try {
			LocationManager lManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
			lManager.removeUpdates(locationIntent);
		} catch (Exception e) {
			Log.d(TAG,"Error unregistering receiver");
		}
	}
	
	public void start() {
		// ELAPSED_REALTIME does not wake the device; the first broadcast is due now, then one
		// every 60000 ms.
		mAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 1000*60, mIntent);
		resume();
	}
	
	public void stop() {
		try {
			mAlarm.cancel(mIntent);
		} catch (Exception e) {
			Log.d(TAG,"Error removing alarm");
		}
		pause();
	}
		
}
