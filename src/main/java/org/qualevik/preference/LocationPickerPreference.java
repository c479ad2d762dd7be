/*
 * Lets the user look up a city and store it as a widget's weather location. Clicking opens a
 * custom dialog. Check runs WoeidTask, which resolves the typed city to a woeid, fetches a fixed
 * forecast for it and looks up its timezone from the coordinates. On success the result is shown
 * and Save is enabled. Save persists "woeid/location" as this preference's value, stores the
 * timezone under config_timezone, and copies the found forecast into the instance for widgetId.
 */
package org.qualevik.preference;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.qualevik.acwlib.R;
import org.qualevik.acwlib.WeatherForecast;
import org.qualevik.acwlib.WeatherHelper;
import org.qualevik.utils.Log;

public class LocationPickerPreference extends Preference implements
		View.OnClickListener {
	private static final String TAG = "LocationPicker";
	private Dialog mDialog;
	private Button btnSave, btnCheck, btnCancel;
	private EditText edtCity;
	private TextView txtCurrent;
	/**
	 * woeid, location and forecast carry the outcome of the last check from WoeidTask to the Save
	 * button.
	 */
	private String woeid;
	private String location;
	private WeatherForecast forecast;
    public int widgetId=WeatherForecast.INVALID_ID;
	public static final String KEY_TIMEZONE="config_timezone";

	private class WoeidTask extends AsyncTask<Void, Void, WeatherForecast>

	{
		private ProgressDialog dialog;
		private String lastError;

		@Override
		protected void onPreExecute() {
			Log.v(TAG, "Asyncfill starting dialog");
			txtCurrent.setText("");
			lastError=null;
			// Save is enabled again only in onPostExecute when a forecast is found, which is also
			// where forecast is set.
			btnSave.setEnabled(false);
			woeid=null;
			location=null;
			dialog = ProgressDialog.show(getContext(), "", "Loading...", true);
		}

		@Override
		protected void onCancelled() {
			Log.v(TAG, "WoeidTask cancelled");
			if (dialog != null) {
				dialog.dismiss();
			}
			super.onCancelled();
		}

		@Override
		protected WeatherForecast doInBackground(final Void... parms) {
			Log.v(TAG, "WoeidTask background job started");
			try {
				woeid = WeatherHelper.getWoeid(edtCity.getText().toString(), " ");
				final WeatherForecast wf=new WeatherForecast(getContext(), WeatherForecast.INVALID_ID);
				wf.fixed=true;
				wf.woeid=woeid;
				if (WeatherHelper.update(wf,getContext(),getSharedPreferences(),true)) {
	        		// The timezone is looked up only after a successful update. A null result
	        		// becomes "", so the display and the stored value get an empty string instead.
	        		wf.timezone=WeatherHelper.getTimezoneByLocation(wf.geoLat, wf.geoLong);
					if (wf.timezone==null) {
						wf.timezone="";
					}
					return wf;
				}
			} catch (final ClientProtocolException e) {
				 lastError="connection timeout";
			} catch (final IOException e) {
				 lastError="connection problem";
			}
			// Reached when update returns false or an I/O error occurs. onPostExecute shows "Not
			// found" when lastError is still null.
			return null;
		}

		@Override
		protected void onPostExecute(final WeatherForecast wf) {
			Log.v(TAG, "Asyncfill finished");
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (final Exception e) {
				}
			}
			if (wf!=null) {
				location=wf.city+", " + wf.country;
				txtCurrent.setText("Found: " + location + "\nTz: " + wf.timezone);
				btnSave.setEnabled(true);
				forecast=wf;
			}
			else
			{
				if (lastError==null) {
					txtCurrent.setText("Not found");
				}
				else {
					txtCurrent.setText("Error: "+lastError);
				}
			}
		}
	}

	public LocationPickerPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public LocationPickerPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public LocationPickerPreference(final Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(final ViewGroup parent) {
		final LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = layoutInflater.inflate(R.layout.preference_locationpicker,
				parent, false);
		layout.setId(android.R.id.widget_frame);

		return layout;
	}

	/**
	 * Splits at the first "/": "12345/Paris, FR" gives ["12345", "Paris, FR"], and any later
	 * slashes stay in the location part. Returns null when there is no slash or the string starts
	 * with one (pos < 1).
	 */
	public static String[] explodeResult(final String l) {
		final int pos = l.indexOf("/");
		if (pos < 1) {
			return null; // invalid string
		}
		else {
			final String[] result = new String[2];
			result[0] = l.substring(0, pos);
			result[1] = l.substring(pos + 1);
			return result;
		}
	}

	public static String implodeResult(final String woeid, final String location) {
		return woeid + "/" + location;
	}

	@Override
	protected void onBindView(final View view) {
		super.onBindView(view);
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a, final int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
		Log.v(TAG, "onSetDefault: " + defaultValue);
		// The summary is set only for a restored value that explodeResult can split. The default
		// value is not used here.
		if (restoreValue) {
			final String value = getPersistedString("");
			final String[] loc = explodeResult(value);
			final SharedPreferences prefs=getSharedPreferences();
			final String timezone=prefs.getString(KEY_TIMEZONE, "not set");
			if (loc != null) {
				setSummary("Current: " + loc[1]+"\nTime: "+timezone);
			}
		}
	}

	@Override
	protected void onClick() {
		showDialog(null);
	}

	protected void showDialog(final Bundle state) {
		woeid = null;
		mDialog = new Dialog(getContext());
		mDialog.setTitle("Pick a location...");
		mDialog.setContentView(R.layout.preference_locationpicker_dialog);
		edtCity = (EditText) mDialog.findViewById(R.id.edt_lcity);
		txtCurrent = (TextView) mDialog.findViewById(R.id.txt_lcurrent);
		btnSave = (Button) mDialog.findViewById(R.id.btn_lsave);
		btnSave.setOnClickListener(this);
		btnCheck = (Button) mDialog.findViewById(R.id.btn_lcheck);
		btnCheck.setOnClickListener(this);
		btnCancel = (Button) mDialog.findViewById(R.id.btn_lcancel);
		btnCancel.setOnClickListener(this);
		mDialog.show();
	}

	@Override
	public void onClick(final View view) {
		if (view.equals(btnCheck)) {
    		final WoeidTask wt=new WoeidTask();
    		wt.execute();
		} else if (view.equals(btnCancel)) {
			mDialog.dismiss();
		} else if (view.equals(btnSave)) {
			// Uses the forecast from the last successful check, since only that path enables Save.
			setSummary("Current: " + location+"\nTime: "+forecast.timezone);
			setValue(woeid, location, forecast.timezone);
			mDialog.dismiss();
			final WeatherForecast wf=WeatherForecast.getInstance(getContext(), widgetId);
			wf.copy(forecast);
		}
		Log.v(TAG, "onclick: " + view);
	}

	private void setValue(final String woeid, final String location, final String timezone) {
		final String value = implodeResult(woeid, location);
		Log.v(TAG, "onSetValue: " + value);
        persistString(value);
		final SharedPreferences prefs=getSharedPreferences();
		final SharedPreferences.Editor editor=prefs.edit();
		// Stores the found forecast's timezone, the same value shown in the summary, next to the
		// persisted location value.
		editor.putString(KEY_TIMEZONE, forecast.timezone);
		editor.commit();
	}
}
