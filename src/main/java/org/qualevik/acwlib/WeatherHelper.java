/*
 * Refreshes a WeatherForecast in place from web services and the device location. update checks
 * the network, reads the refresh interval and location mode from the widget's preferences, and
 * then sets the woeid. It takes it from the picked location, or it geocodes the last network fix
 * and looks up a woeid for its locality and postal code. When the interval has passed it fetches
 * the weather feed for that woeid and copies the parsed values into the forecast. It then asks
 * UpdateService to redraw the widget. Every request goes through fetchUrl, and each XML parser
 * tracks the name of the most recent start tag to decide where text and attributes belong.
 */
package org.qualevik.acwlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.qualevik.preference.LocationPickerPreference;
import org.qualevik.utils.Log;

public class WeatherHelper {
	
	private static final String WEBSERVICE_WOEID_URL = "http://where.yahooapis.com/geocode?q=%s+%s";
	private static final String WEBSERVICE_WEATHER_URL = "http://weather.yahooapis.com/forecastrss?w=%s";
	private static final String WEBSERVICE_TZGEONAMES = "http://ws.geonames.org/timezone?lat=%s&lng=%s&username=";
	private static final String WEBSERVICE_TZASKGEO = "http://api.askgeo.com/v1/23/YOUR_ASKGEO_API_KEY/query.xml?points=%s,%s&databases=TimeZone";
	private static final String WEBSERVICE_USERAGENT = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)";
	
	static final long WEBSERVICE_TIMEOUT = 10000;
	
    private static final String TAG = "WeatherHelper";
           
    private static final String ATTR_TEMP = "temp";
    private static final String ATTR_WEATHER = "text";
    private static final String ATTR_FCAST_COND = "text";
    private static final String ATTR_FCAST_HIGH = "high";
    private static final String ATTR_FCAST_LOW = "low";
    private static final String ATTR_CITY = "city";
    private static final String ATTR_COUNTRY = "country";
    private static final String ATTR_SUNRISE = "sunrise";
    private static final String ATTR_SUNSET = "sunset";
    private static final String ATTR_PRESSURE = "pressure";
    private static final String ATTR_HUMIDITY = "humidity";
    
    private static final String TAG_WOEID = "woeid";
    /**
     * Names keep their prefix because XmlPullParserFactory parsers are not namespace aware by
     * default, so getName returns the raw "prefix:local" form.
     */
    private static final String TAG_WEATHER = "yweather:condition";
    private static final String TAG_GEOLAT = "geo:lat";
    private static final String TAG_GEOLONG = "geo:long";
    private static final String TAG_LOCATION = "yweather:location";
    private static final String TAG_ASTRONOMY = "yweather:astronomy";
    private static final String TAG_FORECAST = "yweather:forecast";
    private static final String TAG_ATMOSPHERE = "yweather:atmosphere";
    
    /**
     * Select the parsing mode in parseTimezoneResponse: an attribute on a result element, or the
     * text of a timezoneId element.
     */
    private static final int TIMEZONE_ASKGEO = 1;
    private static final int TIMEZONE_GEONAMES = 2;
    
    
    /**
     * Update weather & location info
     * 
     * @param forecast, the forecast data object to use, will be updated if needed
     * @param c, the context to use
     * @param prefs, the sharedPreferences to use
     * @return true if the forecast was updated, false if it was not updated
     */
    public static Boolean update(WeatherForecast forecast, Context c, SharedPreferences prefs, boolean forceUpdate) throws ClientProtocolException, IOException {
    	if ( forecast == null ) return false;
    	if ( c == null ) return false;
    	
    	ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo ni = cm.getActiveNetworkInfo();
		 if ( ni == null ) return false;

    	// The preference holds minutes as text: "120" gives 120 * 60 * 1000 = 7,200,000 ms, and
    	// the 60L keeps the product in long range. A non-numeric value throws
    	// NumberFormatException to the caller, and a negative one such as "-1" disables timed
    	// refreshes.
    	long weatherRefresh = Integer.parseInt(prefs.getString("cfg_refresh_interval", "120")) * 60L*1000;
    	// These are reread on every call, so a timezone loaded from the cache is replaced by the
    	// configured one, or by null when none is set.
    	forecast.fixed = prefs.getBoolean("check_location_manual", false);
    	forecast.timezone = prefs.getString("config_timezone", null);
	    	
    	
    	Log.v(TAG, "Forecast woeid: " + forecast.woeid + ", fixed=" + forecast.fixed + " (" + forecast.locality + " " + forecast.conditions + " / " + forecast.temp
    				+ "), lastUpdated: " + forecast.lastWeatherUpdate 
    				+ ", next in " + (weatherRefresh - (System.currentTimeMillis() - forecast.lastWeatherUpdate) )/1000/60 
    				+ "/" + weatherRefresh/1000/60 + " minutes");
    	
    	// Don't check for update if weather refresh interval is not set
    	if ( weatherRefresh < 0 && forceUpdate == false ) return false;
    	
    	// Both location branches need a real widget id; otherwise the woeid already in the
    	// forecast is used unchanged.
    	if ( !forecast.fixed && forecast.widgetId != WeatherForecast.INVALID_ID ) {
    		// Not a fixed location, let's try to get the one the user is currently at.
    		Address loc = WeatherHelper.getLocation(c);
    		// request a new location update
    		// for a fixed location we don't need an update
    		    		
    		Context applicationContext = c.getApplicationContext();
    		if ( applicationContext != null && 
    				applicationContext instanceof ACWApplication ) {
    			try {
    				ACWApplication a  = (ACWApplication)c.getApplicationContext();
    				long interval = System.currentTimeMillis() - a.lastLocationUpdate;
					// Registers when the last location update is older than the refresh interval,
					// when the call is forced, or when no address was found and more than a minute
					// has passed. Example: 120-minute interval, last update 30 minutes ago, no
					// address, so 30 > 1 and it registers. This runs before the null-address
					// return, so a failed lookup still requests a new fix.
					if ( interval > weatherRefresh || forceUpdate || (loc == null && Math.abs(interval) > 1*60*1000)) {
						a.registerLocationReceiver();
					}
    			} catch (Exception e) {
    				Log.v(TAG, "Error registering location receiver: " + e);
    			}
    		}
    		
    		if ( loc == null ) {
    			// Nothing found !
    			return false;
    		}
    		String tmpLocality = loc.getLocality();
    		String tmpPostalCode = loc.getPostalCode();
    		// Missing parts become "" so an empty value never counts as a location change below.
    		if ( tmpLocality == null ) tmpLocality = "";
    		if ( tmpPostalCode == null ) tmpPostalCode = "";
    			
    		// Check if we have a new Wid
    		
    		if ( forecast.woeid == null || 
    				(tmpPostalCode.length() > 0 && tmpPostalCode.equals(forecast.postalCode) == false ) ||
    				(tmpLocality.length() > 0 && tmpLocality.equals(forecast.locality) == false) ) 
    		{
    			// New Woeid
    			Log.v(TAG, "Location changed, refreshing...");
    			
    			// Reached when there is no woeid yet or a non-empty postal code or locality
    			// differs from the stored one. A failed lookup returns before any field changes,
    			// and IOExceptions from it propagate.
    			String woeid = WeatherHelper.getWoeid(tmpLocality, tmpPostalCode);
    			if ( woeid == null ) return false;
    			
    			// A zero timestamp makes currentTime - 0 exceed any refresh interval, so the
    			// weather is fetched below even without forceUpdate.
    			forecast.lastWeatherUpdate = 0; // force refresh due to new wid
    			forecast.locality =  tmpLocality;
    			forecast.postalCode = tmpPostalCode;
    			forecast.woeid = woeid;
    		}
    	} else if ( forecast.fixed && forecast.widgetId != WeatherForecast.INVALID_ID ) {
    		// Fixed location by Woeid
			String[] res= LocationPickerPreference.explodeResult(prefs.getString("location_woeid", ""));
			// The first element of the picked result is the woeid; a null result leaves the
			// current woeid, and only a different value replaces it and resets the timestamp.
			if ( res != null && res[0].equals(forecast.woeid) == false ) {
    			forecast.woeid = res[0];
    			forecast.lastWeatherUpdate = 0; // force refresh due to new woeid
			}
    	}

    	if ( forecast.woeid == null ) {
    		return false; // Nothing to do...
    	}

    	// OK we have a valid WOEID, get weather now.    	
    	long currentTime = System.currentTimeMillis();
    	// Example: with a 120-minute interval and a fetch 90 minutes ago, 90 < 120 and nothing is
    	// fetched. Math.abs makes a timestamp ahead of the clock count by its distance as well.
    	if (forceUpdate == false && 
    			Math.abs(currentTime - forecast.lastWeatherUpdate) < weatherRefresh ) {
    		return false;
    	}
    		
    	Boolean result = WeatherHelper.updateWeather(forecast);
    	if ( result != true ) 
    		return false;
    	else {
    		// The timestamp moves only after a successful parse, so a failed fetch is retried on
    		// the next call.
    		forecast.lastWeatherUpdate = currentTime;
    		
    		Log.v(TAG, "Updated weather: conditions " + forecast.conditions + ", temp " + forecast.temp + ", location " + forecast.locality);

			// Only widget-bound forecasts pass their id to UpdateService.requestUpdate and then
			// start that service.
			if ( forecast.widgetId != WeatherForecast.INVALID_ID ) {
				
				// Notify update needed
				UpdateService.requestUpdate(new int[] { forecast.widgetId });
				
				// Set up to update & Start service!
				Intent updateIntent = new Intent(c, UpdateService.class);
				c.startService(updateIntent);
			}
			
    		return true;
    		
    	}
	}
	
	// Fetch a Woeid based on the locality and postal code
	public static String getWoeid(String locality, String postalCode) throws ClientProtocolException, IOException {
		Reader responseBody = null;
		try {
			// Both values are URL-encoded into the query. IOExceptions from the request propagate,
			// while an encoding failure leaves responseBody null and the method returns null.
			responseBody = fetchUrl(String.format(WEBSERVICE_WOEID_URL, URLEncoder.encode(locality, "UTF-8"), URLEncoder.encode(postalCode, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException while fetching Woeid: " + e);
		}
		// Gives the text of the first woeid element, or null if there is none or parsing fails.
		String woeid = (responseBody != null) ? parseWoeidResponse(responseBody) : null;
		if (responseBody != null) responseBody.close();
		return woeid;
	}
	
    public static String getTimezoneByLocation(String geoLat,
			String geoLong) {
		// CONVERT LAT LONG TO TIME ZONE

		String timeZone = null;

		try {
			
			// A fresh random 32-character hex string, a UUID without dashes, is appended after the
			// username parameter on each call.
			String uid = UUID.randomUUID().toString().replaceAll("-", "");
			
			String req = String.format(
					WEBSERVICE_TZGEONAMES + uid,
					URLEncoder.encode(geoLat, "UTF-8"),
					URLEncoder.encode(geoLong, "UTF-8"));
			Reader rp = fetchUrl(req);
			timeZone = parseTimezoneResponse(rp, TIMEZONE_GEONAMES);
			// The second service is tried only when the first response held no timezone. An
			// exception from either request skips any remaining try and the method returns null.
			rp.close();
			
			// Try twice
			            
			if (timeZone == null) {
				rp = fetchUrl(String.format(WEBSERVICE_TZASKGEO,
						URLEncoder.encode(geoLat, "UTF-8"),
						URLEncoder.encode(geoLong, "UTF-8")));
				timeZone = parseTimezoneResponse(rp, TIMEZONE_ASKGEO);
				rp.close();
			}
		} catch (Exception e1) {
			Log.d(TAG, "Problem updating timezone: " + e1);
		}
		return timeZone;
	}

	
	/**
	 * The reader is not closed here; the caller closes it.
	 */
	private static String parseTimezoneResponse(Reader responseBody, int provider) {
    	try {                                 
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            
            xpp.setInput(responseBody);
            int eventType = xpp.getEventType();
            String thisTag = null;
            Log.d(TAG, "ThisTag: " + thisTag);
            while (eventType != XmlPullParser.END_DOCUMENT) { 
                if(eventType == XmlPullParser.START_TAG) {
                    thisTag = xpp.getName();
                    // In attribute mode the first result start tag decides the outcome: its
                    // timeZone attribute is returned even when that attribute is absent and the
                    // value is null.
                    if ( thisTag != null && provider == TIMEZONE_ASKGEO && thisTag.equals("result")) {
                    	return xpp.getAttributeValue(null, "timeZone");
                    }
                } else if(eventType == XmlPullParser.TEXT) {
                		if ( thisTag != null && provider == TIMEZONE_GEONAMES && thisTag.equals("timezoneId")) {
                        	String res = xpp.getText();
                        	Log.d(TAG,"Found GeoNames TZ: " + res);
                        	return res;
                        }
                    // Clearing the tag after each text event means only text directly after a
                    // timezoneId start tag is accepted.
                    thisTag = null;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
        	Log.d(TAG, "Problem parsing WOEID: " + e);
        	e.printStackTrace();
        }

    	return null;
    }
	
	private static Reader fetchUrl(String url) throws ClientProtocolException, IOException {
		HttpGet httpGet = new HttpGet(url);
		HttpParams params =  new BasicHttpParams();
		httpGet.setHeader( "User-Agent", WEBSERVICE_USERAGENT);
		// Waits up to 3 s to connect and up to 5 s between reads.
		HttpConnectionParams.setConnectionTimeout(params, 3000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		HttpResponse httpResponse = new DefaultHttpClient(params).execute(httpGet);
		// The status is only logged; an error page body is still returned and parsed like a normal
		// response.
		StatusLine status = httpResponse.getStatusLine();
		Log.v(TAG, "Request: " + url + " " + status);
		HttpEntity e = httpResponse.getEntity();
		// Decoded with the platform default charset; the caller owns the Reader and must close it.
		return new InputStreamReader(e.getContent());
	}	
	
	// Get the latest weather and location info
	private static Boolean updateWeather(WeatherForecast forecast) {
		try {
			Reader responseBody = fetchUrl(String.format(WEBSERVICE_WEATHER_URL, URLEncoder.encode(forecast.woeid, "UTF-8")));
			if ( responseBody != null ) {
				// The parser writes fields as it reads, so a parse that fails partway leaves the
				// fields read so far changed while this returns false.
				Boolean parsed = parseWeatherResponse(responseBody, forecast);
				responseBody.close();
				if ( parsed ) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Problem updating weather: " + e);
		}
		return false;
	}
	
	/**
	 * Get the latest location info
	 * 
	 * @return the current address, or null if not available
	 */
	private static Address getLocation(Context c) {
		
		// Get the location manager
        LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
                
        // Uses only the network provider's last known fix and asks for no new fix, so the result
        // can be stale or null.
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return null;
        } 
        
		Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        if (loc != null) {
            Geocoder gcd = new Geocoder(c.getApplicationContext(), Locale.getDefault());
            List<Address> addresses = new ArrayList<Address>();
            try {
                // Asks for at most one match and uses the first address; null is returned for no
                // fix, no match or an IOException.
                addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    return addresses.get(0);
                }
            } catch (IOException e) {
            	Log.d(TAG, "Error getting location: " + e.toString());
            }
        }
        return null;
	}
	
	
    private static String parseWoeidResponse(Reader responseBody) {
    	try {                                 
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            
            xpp.setInput(responseBody);
            int eventType = xpp.getEventType();
            String thisTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) { 
                if(eventType == XmlPullParser.START_TAG) {
                    thisTag = xpp.getName();
                } else if(eventType == XmlPullParser.TEXT) {
                	// Returns the first text that directly follows a woeid start tag; thisTag is
                	// cleared after each text event, so later text is not attributed to that tag.
                	if ( TAG_WOEID.equals(thisTag) ) return xpp.getText();
                    thisTag = null;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
        	Log.d(TAG, "Problem parsing WOEID: " + e);
        }

    	return null;
    }
    
    private static Boolean parseWeatherResponse(Reader responseBody, WeatherForecast forecast) {

        try {                                 
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            String thisTag = null;
            // The first forecast element fills today's high and low. Every later one overwrites
            // the fc1day fields, so with five forecast elements the fifth one's values remain.
            Boolean firstForecast = false;
                            
            xpp.setInput(responseBody);
            
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) { 
                if(eventType == XmlPullParser.START_TAG) {
                    thisTag = xpp.getName();
                    if ( TAG_WEATHER.equals(thisTag) ) {
                        // getAttributeValue returns null for a missing attribute, so an element
                        // without it sets its field to null.
                        forecast.conditions = xpp.getAttributeValue(null, ATTR_WEATHER);
                        forecast.temp = xpp.getAttributeValue(null, ATTR_TEMP);
                    } else if ( TAG_ASTRONOMY.equals(thisTag) ) {
                    	forecast.sunrise = xpp.getAttributeValue(null, ATTR_SUNRISE);
                    	forecast.sunset = xpp.getAttributeValue(null, ATTR_SUNSET);
                    } else if ( TAG_FORECAST.equals(thisTag) && firstForecast == false ) {
                    	firstForecast = true;
                    	forecast.high = xpp.getAttributeValue(null, ATTR_FCAST_HIGH);
                    	forecast.low = xpp.getAttributeValue(null, ATTR_FCAST_LOW);
                    } else if ( TAG_FORECAST.equals(thisTag) && firstForecast == true ) {                    	    	               
                        forecast.fc1dayconditions = xpp.getAttributeValue(null, ATTR_FCAST_COND);
                    	forecast.fc1dayhigh = xpp.getAttributeValue(null, ATTR_FCAST_HIGH);
                        forecast.fc1daylow = xpp.getAttributeValue(null, ATTR_FCAST_LOW);                    	
                    } else if ( TAG_ATMOSPHERE.equals(thisTag) ) {
                        forecast.humidity = xpp.getAttributeValue(null, ATTR_HUMIDITY);
                        forecast.pressure = xpp.getAttributeValue(null, ATTR_PRESSURE);
                        
                    } else if ( TAG_LOCATION.equals(thisTag) ) {
                    	forecast.city = xpp.getAttributeValue(null, ATTR_CITY);
                    	forecast.country = xpp.getAttributeValue(null, ATTR_COUNTRY);
                    } 
                } else if(eventType == XmlPullParser.TEXT) {
                    if ( TAG_GEOLAT.equals(thisTag)  ) {
                    	forecast.geoLat = xpp.getText();
                    } else if ( TAG_GEOLONG.equals(thisTag) ) {
                    	forecast.geoLong = xpp.getText();
                    }
                    // Resetting here ties the lat and long text only to the start tag right before
                    // it.
                    thisTag = null;
                }
                eventType = xpp.next();
            }
            // True whenever the document is read to its end, even if none of the expected elements
            // appeared and no field changed.
            return true;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        
        return false;
    }
    

	
}
