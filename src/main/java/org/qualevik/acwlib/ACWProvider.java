package org.qualevik.acwlib;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The 4x1 widget provider. Update broadcasts queue their ids on UpdateService; the one-minute
 * alarm of ACWApplication (an intent with no action) refreshes every widget.
 */
public class ACWProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction() == null) {
			UpdateService.updateAll(context);
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		UpdateService.requestUpdate(appWidgetIds);
		context.startService(new Intent(context, UpdateService.class));
	}
}
