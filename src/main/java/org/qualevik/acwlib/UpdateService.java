/*
 * Refreshes widgets on one background worker thread fed by a static, de-duplicated queue of widget
 * ids. Callers queue ids through requestUpdate or updateAll and then start the service;
 * onStartCommand handles the UPDATE_ALL and LOCATION actions and starts the worker only if the
 * running flag is clear. One lock guards both the queue and the flag, and the worker clears the
 * flag in the same locked step that finds the queue empty, so ids queued later are picked up by
 * the next start command. Once the queue drains, the worker requests a non-forced weather update
 * for all widgets.
 */
package org.qualevik.acwlib;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.qualevik.utils.CustomExceptionHandler;
import org.qualevik.utils.Log;

public class UpdateService extends Service implements Runnable {
    private static final String TAG = "UpdateService";
    private static Object sLock = new Object();
    private static boolean sThreadRunning = false;
    private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();

    public static final String ACTION_UPDATE_ALL = "org.qualevik.acw.UPDATE_ALL";
    public static final String ACTION_LOCATION = "org.qualevik.acw.LOCATION";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStart(intent, startId);

        // updateAll starts the service again with an intent that carries no action, so that second
        // start only serves to launch the worker.
        if (intent != null && ACTION_UPDATE_ALL.equals(intent.getAction())) {
            Log.v(TAG, "Requested UPDATE_ALL action");
            // Update all widgets
            updateAll(this);
        }

        if (intent != null && ACTION_LOCATION.equals(intent.getAction())) {
            Log.v(TAG, "LOCATION update received");
            ACWApplication acw = (ACWApplication) getApplicationContext();
            // Records when the location update arrived before the location receiver is removed.
            acw.lastLocationUpdate = System.currentTimeMillis();
            // Remove location receiver
            acw.removeLocationReceiver();
        }

        synchronized (sLock) {
            if (!sThreadRunning) {
                sThreadRunning = true;
                new Thread(this).start();
            }
        }
        // START_STICKY lets the system recreate the service after it is killed; the intent is then
        // null, so both action checks are skipped and only the worker may be started.
        return START_STICKY;
    }

    /**
     * Collects the ids of every widget placed for the three provider classes, in provider order,
     * into one array, which is empty when none are placed.
     */
    public static int[] getWidgetIds(Context context) {
        AppWidgetManager appWidgetManager =
                AppWidgetManager.getInstance(context.getApplicationContext());
        List<Integer> ids = new ArrayList<Integer>();
        Class<?> [] providers = {
                ACWProvider.class,
                WidgetProvider2x1.class,
                WidgetProvider5x1.class};
        for (Class<?> provider: providers) {
            int [] providerIds = appWidgetManager.
                    getAppWidgetIds(new ComponentName(context.getApplicationContext(),
                            provider));
            for (int i = 0; i < providerIds.length; i++) {
                ids.add(providerIds[i]);
            }
        }
        int [] ids_out = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            ids_out[i] = ids.get(i);
        }
        return ids_out;
    }

    public static void requestUpdate(int [] appWidgetIds) {
        synchronized (sLock) {
            for (int appWidgetId: appWidgetIds) {
                // Each id is queued at most once, so repeated requests for a widget before the
                // worker reaches it cost a single update.
                if (!sAppWidgetIds.contains(appWidgetId)) {
                    sAppWidgetIds.add(appWidgetId);
                }
            }
        }
    }

    public static void updateAll(Context context) {
        int [] appWidgetIds = getWidgetIds(context);
        requestUpdate(appWidgetIds);
        // Start the service to process the queued updates
        context.startService(new Intent(context, UpdateService.class));
    }

    private static boolean hasMoreUpdates() {
        boolean has = false;

        synchronized (sLock) {
            if (!sAppWidgetIds.isEmpty()) {
                has = true;
            }
            // Clearing the flag under the same lock as the emptiness check means a start command
            // after this point sees the worker as stopped and launches a new one.
            if (!has) {
                sThreadRunning = false;
            }
        }

        return has;
    }

    private static int getNextUpdate() {
        synchronized (sLock) {
            // Returns 0 for an empty queue; the worker only calls this after hasMoreUpdates has
            // reported queued ids.
            if (sAppWidgetIds.peek() == null) {
                return 0;
            }

            return sAppWidgetIds.poll();
        }
    }

    @Override
    public void run() {

        Log.v(TAG, ">>> Processing thread started");

        // For each appWidgetId requesting an update
        try {
            while (hasMoreUpdates()) {
                int appWidgetId = getNextUpdate();
                WidgetHelper wh = WidgetHelper.getInstance(getApplicationContext(), appWidgetId);
                wh.update();

            }
        } catch (Exception e) {
            Log.v(TAG, "Error while updating widget: " + e);
            CustomExceptionHandler.uncaughtException(this, e);
            // The ids still queued wait for the next start command, which needs the flag cleared.
            synchronized (sLock) {
                sThreadRunning = false;
            }
        }
        WeatherForecast.updateAll(getApplicationContext(), false);

        Log.v(TAG, "<<< Processing thread completed, staying alive");
    }
}
