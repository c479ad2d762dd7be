/*
 * Activity that forces a weather refresh for all widgets on a background thread, then shows a
 * short confirmation toast and closes itself.
 */
package org.qualevik.acwlib;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import org.qualevik.utils.Log;

public class WeatherForceUpdate extends Activity {
	private static final String TAG = "ForceUpdate";

	private class UpdateTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            Log.v(TAG, "Requested forced weather update");
        }

        @Override
        protected void onCancelled() {
            Log.v(TAG, "UpdateTask cancelled");
            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(Void... dontuse) {
        		Log.v(TAG, "UpdateTask background job started");
        		// Runs the forced update off the main thread; the returned value is ignored by
        		// onPostExecute.
        		WeatherForecast.updateAll(WeatherForceUpdate.this, true);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean dontuse) {
        	Log.v(TAG, "UpdateTask finished");
            Toast msg = Toast.makeText(WeatherForceUpdate.this, "Weather Updated", Toast.LENGTH_SHORT);
            msg.show();
            // Closing only here keeps the activity open for the whole forced update.
            WeatherForceUpdate.this.finish();
        }

    }
	
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateTask ut = new UpdateTask();
        ut.execute();
	}
}
