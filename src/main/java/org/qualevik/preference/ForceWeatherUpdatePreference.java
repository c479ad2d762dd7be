/*
 * Provides a preference that forces a weather refresh when clicked. A background task calls
 * WeatherForecast.updateAll with the force flag set while a progress dialog covers the screen. The
 * dialog is dismissed when the task finishes or is cancelled.
 */
package org.qualevik.preference;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;

import org.qualevik.acwlib.WeatherForecast;
import org.qualevik.utils.Log;

public class ForceWeatherUpdatePreference extends Preference {
    private static final String TAG="ForceWeatherUpdate";
    public ForceWeatherUpdatePreference(final Context context)
    {
        super(context);
    }

    public ForceWeatherUpdatePreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ForceWeatherUpdatePreference(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    private class UpdateTask extends AsyncTask<Void, Void, Boolean>

    {
    	private ProgressDialog dialog;

    	@Override
    	protected void onPreExecute()
    	{
    		Log.v(TAG, "Requested forced weather update");
    		dialog = ProgressDialog.show(getContext(), "", "Updating weather...", true);
    	}

    	@Override
    	protected void onCancelled()
    	{
    		Log.v(TAG, "UpdateTask cancelled");
			   if (dialog!=null) {dialog.dismiss();}
			super.onCancelled();
    	}

    	@Override
        protected Boolean doInBackground(final Void... parms)
        {
    		Log.v(TAG, "UpdateTask background job started");
    		WeatherForecast.updateAll(getContext(),true);
            // The result is always false, and onPostExecute does not read it.
            return false;
        }

    	@Override
    	protected void onPostExecute(final Boolean result)
    	{
    		Log.v(TAG, "UpdateTask finished");
    		   if (dialog!=null) {dialog.dismiss();}
    	}
    }
    @Override
    protected void onClick() {
    	final UpdateTask ut=new UpdateTask();
    	ut.execute();
    }
}
