/*
 * Estimates battery charge and time remaining from battery-changed broadcasts, and keeps that
 * state across restarts in the global preferences. update() records status, level and scale. From
 * the time between a status change and later level changes it derives the seconds per level step,
 * keeping separate values for discharging and charging. save() writes the state after every
 * broadcast and the constructor reads it back. maxLevel is not stored, so getLevel and getTimeLeft
 * return only placeholders until the first update() after construction.
 */
package org.qualevik.acwlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import java.util.Date;

import org.qualevik.configure.ConfigHelper;
import org.qualevik.utils.Log;
import org.qualevik.utils.Misc;

public class BatteryStatus {
	private Context context;
	
	private static String TAG="BatteryStatus";

    private static final String PREF_DSTEP = "BAT_DSTEP";
	private static final String PREF_CSTEP = "BAT_CSTEP";
	private static final String PREF_PREVLEVEL = "BAT_SSTEP";
	private static final String PREF_CURRLEVEL = "BAT_CURRLEVEL";
	private static final String PREF_LASTCHECK = "BAT_LASTCHECK";
	private static final String PREF_FIRSTCHECK = "BAT_FIRSTCHECK";
	private static final String PREF_STATUS = "BAT_STATUS";
	
	private int status = -1;
	private int currLevel = -1;
	private int prevLevel = -1;
	private int maxLevel = -1;
	private int lastCheck = 0;
	private int firstCheck = 0;
	private int cStep = 0;
	private int dStep = 0;
	/**
	 * Not persisted, so after construction or a status change the first level change only sets it;
	 * a step time is computed from the second change onward.
	 */
	private boolean goodUpdate = false;
		
	public BatteryStatus(Context context)  {		
		this.context = context;
		
		SharedPreferences settings = ConfigHelper.getGlobalPrefs(context);
		
		cStep = settings.getInt(PREF_CSTEP, cStep);
		dStep = settings.getInt(PREF_DSTEP, dStep);
		prevLevel = settings.getInt(PREF_PREVLEVEL, prevLevel);
		currLevel = settings.getInt(PREF_CURRLEVEL, currLevel);
		status = settings.getInt(PREF_STATUS, status);
		firstCheck = settings.getInt(PREF_FIRSTCHECK, firstCheck);
		lastCheck = settings.getInt(PREF_LASTCHECK, lastCheck); 
	}
	
	public String getLevel() {
		String level = "??%";
		
		if ((currLevel >=0) && (maxLevel >=1)) {
			// Example: level 45 on scale 100 gives 45*100/100 = 45 before padding.
			level = Misc.zeroPad(""+(currLevel*100/maxLevel)) + "%";  
		}
		
		return level;		
	}
	
	public String getTimeLeft() {
		int minutes;
		String timeStr = "";
		
		if ((currLevel >=0) && (maxLevel >=1)) {
			switch (status) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				if (cStep!=0) {
					// Use simple way
					minutes = ((cStep*(maxLevel-currLevel)) / 60);
					timeStr = secsToString(minutes);					
				}
				break;
	
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				if (dStep!=0) {
					int now=Long.valueOf(new Date().getTime()/1000).intValue();
					// Seconds projected at the last level change, minus the seconds elapsed since
					// then.
					int sleft = (currLevel * dStep) - (now-lastCheck);
					// Above 10, the estimate never drops below the time to reach level 10: level
					// 50 with dStep 120 keeps at least 40*120 = 4800 s.
					if ((currLevel >10) && (sleft<((currLevel-10)*dStep))) {
						sleft=(currLevel-10)*dStep;
					}
					// A non-positive estimate becomes 60 s, i.e. 1 minute, shown as "<10m".
					if (sleft<=0) sleft=60;
					minutes = sleft / 60;
					timeStr = secsToString(minutes);
				}
			}			
		}
		
		return timeStr;
	}
	
	public void update(Intent intent) {
		maxLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int currTime = Long.valueOf(new Date().getTime()/1000).intValue();
		int newStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		int newLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		// A new status restarts the measuring window, with firstCheck and prevLevel as its start.
		if (newStatus!=status) {
			Log.v(TAG, "battery status changed, resetting logs...");
			goodUpdate=false;
			status = newStatus;
			firstCheck = currTime;
			lastCheck = currTime;
			prevLevel = newLevel;
		}
		if (newLevel!=currLevel) {
			currLevel = newLevel;
			lastCheck = currTime;			
			if (goodUpdate && prevLevel != currLevel) {
				// Elapsed seconds divided by levels moved, with integer division; the prevLevel !=
				// currLevel test prevents division by zero. Example: firstCheck 1000, lastCheck
				// 1600, levels 80 to 75 gives 600/5 = 120. abs() makes charging positive too.
				int delta = Math.abs((lastCheck - firstCheck) / (prevLevel - currLevel));
				if (status==BatteryManager.BATTERY_STATUS_DISCHARGING) { 
					dStep = delta;
				} else if (status==BatteryManager.BATTERY_STATUS_CHARGING) {
					cStep = delta;
				}		
			} else {
				goodUpdate=true;
			}
			// Widgets are refreshed only when the level changes, but state is saved on every
			// broadcast.
			UpdateService.updateAll(context);
		}
		save();
	}

	private static String secsToString(int minutes) {
		String timeStr = "";
		
		// Examples: 75 gives "~70m"; 150 has remainder 30, not above 30, so "~2h"; 155 has
		// remainder 35, so "<3h".
		if (minutes < 10) {
			timeStr = "<10m";
		} else if (minutes < 100) { //if less than 100mins show only tens notation
			timeStr = "~" + (minutes / 10) * 10 + "m";
		} else if (minutes % 60 > 30) {
			timeStr = "<" + (minutes / 60 + 1) + "h";
		} else {
			timeStr = "~" + (minutes / 60) + "h";
		}
		
		return timeStr;
	}
	
	private void save() {
		Log.v(TAG,"State updated, dstep/cstep: "+dStep+"/"+cStep+", prevLevel/currLevel: "+prevLevel+"/"+currLevel+", next is good: "+goodUpdate);
	    SharedPreferences settings = ConfigHelper.getGlobalPrefs(context);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(PREF_DSTEP, dStep);
	    editor.putInt(PREF_CSTEP, cStep);
	    editor.putInt(PREF_PREVLEVEL, prevLevel);
	    editor.putInt(PREF_CURRLEVEL, currLevel);
	    editor.putInt(PREF_STATUS, status);
	    editor.putInt(PREF_FIRSTCHECK, firstCheck);
	    editor.putInt(PREF_LASTCHECK, lastCheck);
	    editor.commit();
	}
}
