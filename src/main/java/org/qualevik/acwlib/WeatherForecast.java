/*
 * Keeps one weather snapshot per widget id and caches it in that widget's SharedPreferences.
 * getInstance hands out one shared object per id from a static map, and the constructor fills its
 * public fields from the stored keys. update passes the object to WeatherHelper.update, which
 * changes the fields in place; only when that returns true are the fields written back to the same
 * keys. updateAll runs update on every object created so far, and getTemp formats a stored
 * Fahrenheit string for display.
 */
package org.qualevik.acwlib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

import org.qualevik.configure.ConfigHelper;
import org.qualevik.utils.Log;

public class WeatherForecast{
	private static final String TAG = "WeatherForecast";
	
	/**
	 * With this id the constructor leaves prefs null and the fields keep their built-in
	 * placeholder values such as "Location" and "Temp".
	 */
	public static final int INVALID_ID = -1;

    /**
     * WeatherHelper.update reads this same key on every call and overwrites fixed, so the value
     * loaded here only matters until the first update.
     */
    private static final String PREF_FIXED = "check_location_manual";

	private static final String PREF_WOEID = "WEATHER_WOEID";
	private static final String PREF_LOCALITY = "WEATHER_LOCALITY";
	private static final String PREF_POSTALCODE = "WEATHER_POSTALCODE";
	private static final String PREF_CONDITIONS = "WEATHER_CONDITIONS";
	private static final String PREF_TEMP = "WEATHER_TEMP";
	private static final String PREF_HIGH = "WEATHER_HIGH";
	private static final String PREF_LOW = "WEATHER_LOW";
	private static final String PREF_CITY = "WEATHER_CITY";
	private static final String PREF_COUNTRY = "WEATHER_COUNTRY";
	private static final String PREF_UPDATED = "WEATHER_UPDATED";
	private static final String PREF_GEOLAT = "WEATHER_GEOLAT";
	private static final String PREF_GEOLONG = "WEATHER_GEOLONG";
	private static final String PREF_SUNRISE = "WEATHER_SUNRISE";
	private static final String PREF_SUNSET = "WEATHER_SUNSET";
	private static final String PREF_1DAYHIGH = "WEATHER_1DAYHIGH";
	private static final String PREF_1DAYLOW = "WEATHER_1DAYLOW";
	private static final String PREF_1DAYCOND = "WEATHER_1DAYCOND";
	private static final String PREF_PRESSURE = "WEATHER_PRESSURE";
	private static final String PREF_HUMIDITY = "WEATHER_HUMIDITY";
	private static final String PREF_TIMEZONE = "WEATHER_TIMEZONE";
	
	public int widgetId = INVALID_ID;
	private SharedPreferences prefs = null;
	
	private Context context;
	
	/**
	 * One object per widget id for the life of the process; entries are never removed here.
	 */
	private static HashMap<Integer, WeatherForecast> instanceMap = new HashMap<Integer, WeatherForecast>();
	
	/**
	 **** STATIC STUFF *********
	 * 
	 */
	
	public static WeatherForecast getInstance(Context c, int widgetId) {
		// An existing entry is returned as it is, so a Context passed on later calls is ignored
		// and the object keeps the one it was created with.
		if ( !instanceMap.containsKey(widgetId) ) {
			WeatherForecast n = new WeatherForecast(c, widgetId);
			instanceMap.put(widgetId, n);
		}
		return instanceMap.get(widgetId);
	}
	
	public static void updateAll(Context c, boolean forceUpdate) {
		try {
			// If the map gains a key while this loop runs, the exception ends the loop and the
			// remaining widgets are skipped until the next call.
			Iterator<Integer> i = instanceMap.keySet().iterator();
			for( ; i.hasNext() ; ) {
				int id = i.next();
				WeatherForecast n = getInstance(c, id);
				n.update(forceUpdate);
			}
		} catch (ConcurrentModificationException e) {
			// updating, skip
		}
	}
	
	/**
	 **** PUBLIC STUFF *********
	 * 
	 */
	public String woeid = null;

	public String locality = "Location";
	public String postalCode = "";
	public String conditions = "Weather";
	public String temp = "Temp";
	public String city = "City";
	public String country;
	public String geoLat;
	public String geoLong;
	public String sunrise;
	public String sunset;
	public String high;
	public String low;
	public String timezone;
	public String pressure;
	public String humidity;	
	public String fc1dayhigh;
	public String fc1daylow;
	public String fc1dayconditions;
	
	/**
	 * Milliseconds since the epoch of the last successful weather fetch; 0 means never, which
	 * makes the helper's refresh-interval check pass.
	 */
	public long lastWeatherUpdate = 0;
	public long lastLocationUpdate = 0;
	
	public Boolean fixed = false;
		
	/**
	 * Shown for any key not stored yet; getTemp turns it into "--°C" when Celsius is chosen.
	 */
	private static final String defValue = "--";
	
	public WeatherForecast(Context c, int widgetId) {
		this.context = c;
		this.widgetId = widgetId;
		
		if ( widgetId != INVALID_ID ) {
			prefs = ConfigHelper.getPrefs(c, widgetId);
		
			this.locality = prefs.getString(PREF_LOCALITY, defValue);
			this.postalCode = prefs.getString(PREF_POSTALCODE, defValue);
			this.conditions = prefs.getString(PREF_CONDITIONS, defValue);
			this.temp = prefs.getString(PREF_TEMP, defValue);
			this.high= prefs.getString(PREF_HIGH, defValue);
			this.low = prefs.getString(PREF_LOW, defValue);
			// Defaults to null rather than "--" because WeatherHelper.update treats a null woeid
			// as needing a fresh lookup.
			this.woeid = prefs.getString(PREF_WOEID, null);
			this.city = prefs.getString(PREF_CITY, defValue);
			this.country = prefs.getString(PREF_COUNTRY, defValue);
			this.lastWeatherUpdate = prefs.getLong(PREF_UPDATED, 0);
			this.geoLat = prefs.getString(PREF_GEOLAT, defValue);
			this.geoLong = prefs.getString(PREF_GEOLONG, defValue);
			this.sunrise = prefs.getString(PREF_SUNRISE, defValue);
			this.sunset = prefs.getString(PREF_SUNSET, defValue); 
			this.fc1dayhigh = prefs.getString(PREF_1DAYHIGH, defValue);
			this.fc1daylow = prefs.getString(PREF_1DAYLOW, defValue);
			this.fc1dayconditions = prefs.getString(PREF_1DAYCOND, defValue);
			this.pressure = prefs.getString(PREF_PRESSURE, defValue);
			this.humidity = prefs.getString(PREF_HUMIDITY, defValue);
			this.timezone = prefs.getString(PREF_TIMEZONE, defValue);
			this.fixed = prefs.getBoolean(PREF_FIXED, false);
		}
}
	
	public void update(boolean force) {
		try {
			// The helper can change fields such as woeid and locality and still return false;
			// those changes stay in memory only until a later successful update saves them. Any
			// exception it throws is logged here and not passed on.
			if ( WeatherHelper.update(this, context, prefs, force) && widgetId != INVALID_ID ) {
				Log.v(TAG, "Saving weather cache");
				
				// fixed is not saved here; it lives under the key the helper reads directly.
				SharedPreferences.Editor e = prefs.edit();
				e.putString(PREF_LOCALITY, locality);
				e.putString(PREF_POSTALCODE, postalCode);
				e.putString(PREF_CONDITIONS, conditions);
				e.putString(PREF_TEMP, temp);
				e.putString(PREF_HIGH, high);
				e.putString(PREF_LOW, low);
				e.putString(PREF_WOEID, woeid);
				e.putString(PREF_CITY, city);
				e.putString(PREF_COUNTRY, country);
				e.putString(PREF_GEOLAT, geoLat);
				e.putString(PREF_GEOLONG, geoLong);
				e.putString(PREF_SUNRISE, sunrise);
				e.putString(PREF_SUNSET, sunset);
				e.putString(PREF_1DAYHIGH, fc1dayhigh);
				e.putString(PREF_1DAYLOW, fc1daylow);
				e.putString(PREF_1DAYCOND, fc1dayconditions);
				e.putString(PREF_PRESSURE, pressure);
				e.putString(PREF_HUMIDITY, humidity);
				e.putString(PREF_TIMEZONE, timezone);
				e.putLong(PREF_UPDATED, lastWeatherUpdate);
				// commit writes synchronously, so the cache is on disk before update returns.
				e.commit();
			}
		} catch (Exception e) {
			Log.d(TAG, "Error while updating weather: " + e);
		}
	}
	
	/**
	 * Copies the weather, location and fixed values only; widgetId, context, prefs and the
	 * timestamps stay as they were, and nothing is saved.
	 */
	public void copy(WeatherForecast other) {
		locality = other.locality;
		postalCode = other.postalCode;
		conditions = other.conditions;
		temp = other.temp;
		high = other.high;
		low = other.low;
		woeid = other.woeid;
		city = other.city;
		country = other.country;
		geoLat = other.geoLat;
		geoLong = other.geoLong;
		sunrise = other.sunrise;
		sunset = other.sunset;
		fc1dayhigh = other.fc1dayhigh;
		fc1daylow = other.fc1daylow;
		fc1dayconditions = other.fc1dayconditions;
		pressure = other.pressure;
		humidity = other.humidity;
		timezone = other.timezone;
		fixed = other.fixed;
	}
	
	/**
	 * Example: "212" gives (212 - 32) / 9 * 5 = 100, shown as "100°C", and "50" gives "10°C". The
	 * input must be a whole number; "72.5" or "--" yields "--°C". isCelsius is unboxed, so it must
	 * not be null.
	 */
	public String getTemp(Boolean isCelsius, String fahrenheitTemp) {
		if ( isCelsius ) {
			try {
				int fahrenheit = Integer.parseInt(fahrenheitTemp);
				// Holding the difference in a float makes the division fractional before rounding:
				// 70 gives 38 / 9 * 5 = 21.1, rounded to 21, where int arithmetic would give 4 * 5
				// = 20.
				float cel = fahrenheit - 32;
				return Math.round((cel / 9) * 5) + "" + (char)0x00B0 + "C";
			} catch (NumberFormatException e) {
				Log.d(TAG, "Error while converting to celsius: " + fahrenheitTemp);
				return "--" + (char)0x00B0 + "C";
			}
		} else {
			// The text is used exactly as stored, so "--" is shown as "--°F".
			return fahrenheitTemp + "" + (char)0x00B0 + "F";
		}
	}

}
