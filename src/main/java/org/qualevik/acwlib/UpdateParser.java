/*
 * Expands widget text templates: each #NAME# token in a pattern is replaced by a live value such
 * as battery level, wifi or operator name, a date, the next alarm, free memory, uptime or a
 * weather field. parse runs the recursive parseString, which keeps the text before the first
 * token, hands the token to convert and recurses on the rest, then applies the widget's case
 * style. All date tokens read one calendar built in the constructor and set to the configured time
 * zone, so they share the same instant. Weather values come from the WeatherForecast held for the
 * widget id.
 */
package org.qualevik.acwlib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.qualevik.utils.CustomExceptionHandler;
import org.qualevik.utils.Log;

public class UpdateParser {

    private static final String TAG = "Parser";
	private int widgetId;
	private Context context;
    private SharedPreferences prefs;
    private ACWApplication acw;
    /**
     * Captured once at construction, so every date token rendered by this parser shows the same
     * moment; a fresh parser is needed for a fresh time.
     */
    private Calendar cal;
    /**
     * A token runs from one separator to the next, both included, and the doubled separator "##"
     * renders as a single literal "#".
     */
    private static final String SEPARATOR = "#";
    private static final String TPL_BATTLEVEL = SEPARATOR + "BATTLEVEL" + SEPARATOR;
    private static final String TPL_BATTLEFT = SEPARATOR + "BATTLEFT" + SEPARATOR;
    private static final String TPL_OPERATOR = SEPARATOR + "OPERATOR" + SEPARATOR;
    private static final String TPL_DATEFULL = SEPARATOR + "DATEFULL" + SEPARATOR;
    private static final String TPL_DATESHORT = SEPARATOR + "DATESHORT" + SEPARATOR;
    /**
     * A prefix with no closing separator: any token starting with #DATE that is not DATEFULL or
     * DATESHORT treats the text up to its closing # as a SimpleDateFormat pattern.
     */
    private static final String TPL_DATEFREE = SEPARATOR+ "DATE";
    private static final String TPL_NEXTALARM = SEPARATOR + "NEXTALARM" + SEPARATOR;
    private static final String TPL_FREEMEM = SEPARATOR + "FREEMEM" + SEPARATOR;
    private static final String TPL_UPTIME = SEPARATOR + "UPTIME" + SEPARATOR;
    private static final String TPL_MWCONDITIONS = SEPARATOR + "MWCONDITIONS" + SEPARATOR;
    private static final String TPL_MLOCALITY = SEPARATOR + "MLOCALITY" + SEPARATOR;
    private static final String TPL_MWTEMP = SEPARATOR + "MWTEMP" + SEPARATOR;
    private static final String TPL_MWHIGH = SEPARATOR + "MWHIGH" + SEPARATOR;
    private static final String TPL_MWLOW = SEPARATOR + "MWLOW" + SEPARATOR;
    private static final String TPL_MWSUNRISE = SEPARATOR + "MWSUNRISE" + SEPARATOR;
    private static final String TPL_MWSUNSET = SEPARATOR + "MWSUNSET" + SEPARATOR;
    private static final String TPL_MW1DHIGH = SEPARATOR + "MW1DHIGH" + SEPARATOR;
    private static final String TPL_MW1DLOW = SEPARATOR + "MW1DLOW" + SEPARATOR;
    private static final String TPL_MW1DCOND = SEPARATOR + "MW1DCOND" + SEPARATOR;
    private static final String TPL_MWHUMID = SEPARATOR + "MWHUMID" + SEPARATOR;
    private static final String TPL_MWPRESS = SEPARATOR + "MWPRESS" + SEPARATOR;
    static public final String TPL_REMOVED = SEPARATOR + "REMOVED" + SEPARATOR;
    /**
     * The cfg_string_style values that parse recognises; any other value, including the default N,
     * leaves case unchanged.
     */
    private static final String STR_UPPERCASE = "U";
    private static final String STR_LOWERCASE = "L";

    public UpdateParser(Context context, SharedPreferences prefs, int widgetId) {
        this.context = context;
        this.prefs = prefs;
        this.widgetId = widgetId;
        this.cal = getLocalizedCalendar(prefs, widgetId, context);
        // The cast fails with ClassCastException unless the application context is an
        // ACWApplication.
        this.acw = (ACWApplication) context.getApplicationContext();
    }

    /**
     * Trimming happens after the whole template is expanded, so spaces produced at either end by
     * token values are removed as well as those in the pattern.
     */
    public String parse(String pattern) {
        String result = parseString(pattern, context, prefs, widgetId);
        String style = prefs.getString("cfg_string_style", "N");

        if (style.equals(STR_LOWERCASE)) {
            result = result.trim().toLowerCase();
        } else if (style.equals(STR_UPPERCASE)) {
            result = result.trim().toUpperCase();
        } else {
            result = result.trim();
        }

        return result;
    }

    /**
     * Returns a calendar for the current time whose zone is the stored config_timezone only when
     * both the manual location and location timezone options are on; otherwise it keeps the device
     * default. A zone ID that TimeZone does not recognise yields GMT.
     */
    public static Calendar getLocalizedCalendar(SharedPreferences prefs, int widgetId, Context context) {
        // Adjust dates/times by the configured timezone
        Calendar cal = new GregorianCalendar();

        TimeZone tz;
        String timeZoneString;


        // if the preference is set
        //     Use preference as timezone
        // else
        // 	  Use default timezone

        if (prefs.getBoolean("check_location_manual", false) &&
            prefs.getBoolean("check_location_timezone", false)) {
            timeZoneString = prefs.getString("config_timezone", null);
            if (timeZoneString != null) {
                tz = TimeZone.getTimeZone(timeZoneString);
            } else {
                tz = TimeZone.getDefault();
            }
            cal.setTimeZone(tz);
        }

        return cal;
    }



    /**
     * Trace for "Hi #BATTLEVEL# now": index1 is 3, the next separator is 9 characters into the
     * remainder, so index2 is 3+1+9+1 = 14 and the token is "#BATTLEVEL#"; " now" is then parsed
     * recursively and comes back unchanged because it has no separator.
     */
    private String parseString(String pattern, Context context,
            SharedPreferences prefs, int widgetId) {
        int index1 = pattern.indexOf(SEPARATOR);
        // With no separator at all this yields 0, and the index1 check below returns the pattern
        // unchanged; with only one separator it yields index1 + 1, so the one-character token "#"
        // goes to convert and comes back as is.
        int index2 = index1 + 1 + pattern.substring(index1 + 1).indexOf(
                SEPARATOR) + 1;

        String result = pattern;

        if (index1 >= 0 && index2 >= 0) {
            result = pattern.substring(0, index1);
            // A failure in one token puts "err" in its place and reports the exception, but the
            // rest of the pattern is still expanded.
            try {
                result = result
                        + convert(pattern.substring(index1, index2), context,
                                prefs, widgetId);
            } catch (Exception e) {
                result = result + "err";
                CustomExceptionHandler.uncaughtException(context, e);
            }
            if (index2 < pattern.length()) {
                result = result
                        + parseString(pattern.substring(index2), context,
                                prefs, widgetId);
            }
        }

        return result;
    }

    /**
     * Matching uses the upper-cased token, so tokens are case-insensitive; an unrecognised token
     * is returned upper-cased with its separators, e.g. "#foo#" becomes "#FOO#".
     */
    private String convert(String type, Context context,
            SharedPreferences prefs, int widgetId) {
        String result = type.toUpperCase();

        // A two-character token can only be "##", which yields one "#".
        if (result.length() == 2) {
            result = result.substring(0, 1);
        } else if (result.equals(TPL_BATTLEVEL)) {
            result = acw.getBatteryStatus().getLevel();
        } else if (result.equals(TPL_BATTLEFT)) {
            result = acw.getBatteryStatus().getTimeLeft();
        } else if (result.equals(TPL_OPERATOR)) {
            result = getOperator(context);
        } else if (result.equals(TPL_DATEFULL)) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
            // Building the Date from the calendar's year, month and day makes the default-zone
            // formatter print the calendar date of the configured zone rather than the device's.
            Date d = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            result = df.format(d);
        } else if (result.equals(TPL_DATESHORT)) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            Date d = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            result = df.format(d);
        } else if (result.startsWith(TPL_DATEFREE)) {
            // Cut from the original type so the pattern keeps its case: "#DATEyyyy-MM#" gives
            // "yyyy-MM", dropping the five-character prefix and the closing separator.
            String format = type.substring(TPL_DATEFREE.length(), result.length()-1);
            result = getFreeDate(format, cal);
        } else if (result.equals(TPL_NEXTALARM)) {
            result = getNextAlarm(context);
        } else if (result.equals(TPL_FREEMEM)) {
            result = getFreeMemory(context);
        } else if (result.startsWith("#M")) {
            WeatherForecast wf = WeatherForecast.getInstance(context, widgetId);
            if (result.equals(TPL_MWCONDITIONS)) {
                result = wf.conditions;
            } else if (result.equals(TPL_MWTEMP)) {
                result = wf.getTemp(prefs.getBoolean("check_celsius", false), wf.temp);
            } else if (result.equals(TPL_MWHIGH)) {
                result = wf.getTemp(prefs.getBoolean("check_celsius", false), wf.high);
            } else if (result.equals(TPL_MWLOW)) {
                result = wf.getTemp(prefs.getBoolean("check_celsius", false), wf.low);
            } else if (result.equals(TPL_MWSUNRISE)) {
                result = parseSunriseSunsetTime(context, wf.sunrise);
            } else if (result.equals(TPL_MWSUNSET)) {
                result = parseSunriseSunsetTime(context, wf.sunset);
            } else if (result.equals(TPL_MW1DHIGH)) {
                result = wf.getTemp(prefs.getBoolean("check_celsius", false), wf.fc1dayhigh);
            } else if (result.equals(TPL_MW1DLOW)) {
                result = wf.getTemp(prefs.getBoolean("check_celsius", false), wf.fc1daylow);
            } else if (result.equals(TPL_MW1DCOND)) {
                result = wf.fc1dayconditions;
            } else if (result.equals(TPL_MWHUMID)) {
                result = wf.humidity;
            } else if (result.equals(TPL_MWPRESS)) {
                result = wf.pressure;
            } else if (result.equals(TPL_MLOCALITY)) {
                // Shows the reported locality unless the forecast is fixed or the locality is
                // empty, in which case the city is shown.
                result = !wf.fixed && wf.locality.length() != 0 ? wf.locality : wf.city ;
            }
        } else if (result.equals(TPL_UPTIME)) {
            result = getUptime();
        }

        return result;
    }


    /**
     * For example "07:15 PM" becomes "19:15" when the system clock setting is "24"; if the setting
     * is unset or otherwise, or the text does not parse, the time is returned exactly as given.
     */
    private static String parseSunriseSunsetTime(Context context, String time) {

        // Convert the 12-hour time to 24-hour format when the system uses a 24-hour clock
        String r = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);

        if (r != null && r.equals("24")) {
            SimpleDateFormat sdfSource = new SimpleDateFormat("hh:mm aa", Locale.US);
            SimpleDateFormat sdfDestination = new SimpleDateFormat("HH:mm", Locale.getDefault());

            Date d;
            try {
                d = sdfSource.parse(time);
                time = sdfDestination.format(d);
            } catch (Exception e) {
                // Intentionally report no error
            }
        }

        return time;
    }

    /**
     * An invalid pattern, such as one with an unquoted unknown letter, makes SimpleDateFormat
     * throw IllegalArgumentException and the token renders as "ERR".
     */
    private static String getFreeDate(String format, Calendar cal) {
        String ret = "ERR";

        try {
            DateFormat df = new SimpleDateFormat(format, Locale.getDefault());
            Date d = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            ret = df.format(d);
        } catch (IllegalArgumentException e) {
            // leave the error
        }
        return ret;
    }

    /**
     * Prefers the name of the connected wifi network; otherwise returns the mobile operator name,
     * or "unavailable" when there is no telephony service.
     */
    private static String getOperator(Context context) {
        String ssid = "unavailable";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // get wifi name if connected to wifi
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        try {
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                // A quoted SSID has its quotes turned into spaces and then trimmed away, leaving
                // only the bare network name.
                ssid = wm.getConnectionInfo().getSSID().replace('"', ' ').trim();
                return ssid;
            }
        } catch (NullPointerException e) {
            // No wifi information available
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            return ssid;
        } else {
            return tm.getNetworkOperatorName();
        }
    }

    /**
     * Empty text means no alarm is set and shows "none"; a null setting throws inside the try and,
     * like any other failure, is logged and shown as "unsupported".
     */
    private static String getNextAlarm(Context context) {
        try {
            String alarm = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);

            if (alarm.length() > 0) {
                return alarm;
            } else {
                return "none";
            }
        } catch (Exception e) {
            Log.d(TAG, "Unable to read alarm: " + e.toString());
            return "unsupported";
        }
    }

    private static String getFreeMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Integer division by 1048576 floors to whole mebibytes, e.g. 536870912 available bytes
        // shows as 512Mb.
        long availableMegs = mi.availMem / 1048576L;
        return availableMegs + "Mb";
    }

    private static String getUptime() {
        long uptime = SystemClock.elapsedRealtime();
        // elapsedRealtime counts milliseconds since boot; e.g. 90061000 ms is 1 whole day, its
        // 3661000 ms remainder is 1 hour, and the 61000 ms left after whole hours is 1 minute,
        // giving "1d 1h 1m".
        return String.format("%dd %dh %dm", uptime/86400000, (uptime%86400000)/3600000, (uptime%3600000)/60000);
    }
}
