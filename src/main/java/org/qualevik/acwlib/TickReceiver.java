/*
 * Refreshes all widgets through UpdateService on each time-tick, time-set or timezone-change
 * broadcast that ACWApplication registers it for.
 */
package org.qualevik.acwlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.qualevik.utils.Log;

public class TickReceiver extends BroadcastReceiver {
	private static String TAG="TickReceiver";
    
    public TickReceiver(ACWApplication acw) {
		super();
	}
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action=intent.toString();
        Log.v(TAG,"onReceive("+action+")");
    	UpdateService.updateAll(context);
    }
}
