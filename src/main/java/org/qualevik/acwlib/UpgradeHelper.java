/*
 * Migrates each widget's preferences whenever the installed version code differs from the code
 * stored in the global preferences. For every widget, each step whose threshold is above the
 * stored code runs in ascending order, so a stored code of 0 runs them all, and then the widget's
 * last weather update time is reset. The new code is saved only after all widgets are processed,
 * so an interrupted run is repeated on the next call.
 */
package org.qualevik.acwlib;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.qualevik.configure.ConfigHelper;
import org.qualevik.utils.Log;

public class UpgradeHelper {
    private final static String TAG = "UpgradeHelper";
    private final static String PREF_RELEASE = "ACW_RELEASE";

    public static void upgrade(ACWApplication acw) {
        SharedPreferences settings = ConfigHelper.getGlobalPrefs(acw);
        int old_release= settings.getInt(PREF_RELEASE, 0);
        int current_release = 0;

        // If the package lookup fails the current code stays 0; when the stored code is also 0,
        // nothing is migrated.
        try {
            PackageInfo pi = acw.getPackageManager().getPackageInfo(acw.getPackageName(), 0);
            current_release = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Error getting current release: " + e);
        }

        if (current_release == old_release) {
            // Only perform actions if upgrading
            return;
        }

        Log.v(TAG, "Upgrading from release " + old_release + " to " + current_release);

        int [] appWidgetIds = UpdateService.getWidgetIds(acw);

        for (int appWidgetId: appWidgetIds) {
            SharedPreferences prefs = ConfigHelper.getPrefs(acw, appWidgetId);
            SharedPreferences.Editor editor = prefs.edit();

            if (old_release < 14) {
                updateOldAreaString("area01", prefs);
                updateOldAreaString("area02", prefs);
                updateOldAreaString("area03", prefs);
                updateOldAreaString("area04", prefs);
            }

            if (old_release < 54) {
                // Scale small non-zero weather offsets by 60
                int offset = prefs.getInt("WEATHER_OFFSET", 0);
                // For example 3 becomes 180; zero is left alone and values of 24 or more are kept
                // as they are.
                if (offset != 0 && offset < 24) {
                    offset = offset * 60;
                    editor.putInt("WEATHER_OFFSET", offset);
                }
            }

            if (old_release < 59) {
                boolean useampm = prefs.getBoolean("check_useampm", false);
                if (useampm) {
                    editor.putString("cfg_clock_style", "H12");
                }
            }

            // The old lowercase flag maps to cfg_string_style L, the value UpdateParser.parse
            // treats as lowercase, and the flag is removed whether or not it was set.
            if (old_release < 598) {
                boolean lowercase = prefs.getBoolean("check_lowercase", false);
                if (lowercase) {
                    editor.putString("cfg_string_style", "L");
                }
                editor.remove("check_lowercase");
            }

            if (old_release < 710) {
                // Copies the old weather zone into config_timezone, which getLocalizedCalendar
                // reads; the old key is kept.
                String tz = prefs.getString("WEATHER_TIMEZONE", null);
                if (tz != null) {
                    editor.putString("config_timezone", tz);
                }
            }



            editor.commit();

            // Reset the last weather update time
            WeatherForecast wf = WeatherForecast.getInstance(acw, appWidgetId);
            wf.lastWeatherUpdate = 0;
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREF_RELEASE, current_release);
        editor.commit();
    }

    /**
     * Rewrites one old fixed area label as equivalent template text and commits it with its own
     * editor; a missing key is left alone, and a label not matched below becomes empty, like
     * Disabled.
     */
    private static void updateOldAreaString(String name, SharedPreferences prefs) {
        String old_value = prefs.getString(name, null);
        if (old_value == null) {
            // Not set
            return;
        }
        String new_value = "";

        if (old_value.equals("Disabled")) {
            new_value = "";
        } else if (old_value.equals("Current Date")) {
            new_value = "#MLOCALITY# #DATEFULL#, #MWCONDITIONS# (#MWTEMP#)";
        } else if (old_value.equals("Battery Status")) {
            new_value = "Battery #BATTLEVEL# #BATTLEFT#";
        } else if (old_value.equals("Network Operator")) {
            new_value = "#OPERATOR#";
        } else if (old_value.equals("Next Alarm")) {
            new_value = "Next Alarm #NEXTALARM#";
        } else if (old_value.equals("Memory Free")) {
            new_value = "Memory Free #FREEMEM#";
        }

        // "Battery" is matched apart from the chain above and gets the percent-delimited text.
        if (old_value.equals("Battery")) {
            new_value = "%BATTERY%";
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, new_value);
        editor.commit();
    }
}
