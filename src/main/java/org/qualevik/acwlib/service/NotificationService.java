/*
 * Posts a status-bar notification that, when tapped, reopens the main configuration screen for one
 * widget, and removes it when the service is destroyed. onStartCommand reads the widget id from
 * the start intent into a field, and updateNotification builds the notification from that field.
 * onDestroy cancels the notification under the same fixed id. The service is started, not bound,
 * and asks not to be restarted if killed.
 */
package org.qualevik.acwlib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import org.qualevik.acwlib.R;
import org.qualevik.configure.MainConfigureActivity;
import org.qualevik.utils.Log;

public class NotificationService extends Service {
	private static final String TAG = "NotificationService";
	/**
	 * Fixed notification id used by both notify and cancel, so each new start replaces the
	 * previous notification instead of adding another.
	 */
	private int NOTIFICATION = 1234;
	private Notification notification;
	private int widgetId;
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.v(TAG, "Received start id " + startId + ": " + intent);
		Bundle extras = intent.getExtras();
		// Without extras the field keeps whatever it held before, which is 0 on the first start.
		if (extras!=null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// An invalid id is only logged; the notification is still posted with it.
		if (widgetId==AppWidgetManager.INVALID_APPWIDGET_ID) Log.d(TAG, "invalid appwidgetId");
		
		updateNotification();
		return START_NOT_STICKY;
	}
    
	@Override
	public void onDestroy() {
    	Log.v(TAG, "onDestroy");
    	NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	notificationManager.cancel(NOTIFICATION);
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Shows a notification that opens the configuration of the current widget
     */
    private void updateNotification()
    {
    	NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	
    	// Show the notification
    	CharSequence text = "Click here to configure widget id: "+widgetId;
    	notification = new Notification(R.drawable.notify, text, System.currentTimeMillis());
    	notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL; // goes away when clicked
    	notification.flags = notification.flags | Notification.FLAG_ONLY_ALERT_ONCE;
    	notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT; // can't be removed by user
    	Intent notificationIntent = new Intent(this, MainConfigureActivity.class);
    	notificationIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
    	notificationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId);
		// The per-widget data URI makes intents for different widgets unequal, so
		// FLAG_UPDATE_CURRENT below updates one pending intent per widget rather than a single
		// shared one; for widget 7 the data ends in /7.
		Uri data = Uri.withAppendedPath(Uri.parse("ACW://widget/id/"),
                String.valueOf(widgetId));
		notificationIntent.setData(data);
    	
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	notification.setLatestEventInfo(this, "Advanced Clock Widget", text, contentIntent);
    	notificationManager.notify(NOTIFICATION, notification);
    }
}
