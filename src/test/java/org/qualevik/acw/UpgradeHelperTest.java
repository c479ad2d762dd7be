/*
 * Runs UpgradeHelper with the stored release set on each side of every upgrade step. It checks
 * that each of a widget's old settings is converted only when the stored release is below that
 * step's threshold.
 */
package org.qualevik.acw;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qualevik.acwlib.ACWApplication;
import org.qualevik.acwlib.ACWProvider;
import org.qualevik.acwlib.UpgradeHelper;
import org.qualevik.configure.ConfigHelper;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {
	private final HomeScreen home = new HomeScreen();

	@Test
	public void eachStepRunsOnlyForReleasesBelowItsThreshold() {
		// Each pair sits on one threshold, 14, 54, 59, 598 and 710, one release below it and one
		// at it.
		for (int release : new int[] { 13, 14, 53, 54, 58, 59, 597, 598, 709, 710 }) {
			ConfigHelper.getGlobalPrefs(home.app).edit().putInt("ACW_RELEASE", release).commit();
			// A fresh widget each round, so no earlier upgrade leaves a trace in the preferences
			// being checked.
			SharedPreferences prefs = ConfigHelper.getPrefs(home.app, home.addWidget(ACWProvider.class));
			prefs.edit().putString("area02", "Network Operator").putInt("WEATHER_OFFSET", 2).putBoolean("check_useampm", true)
					.putBoolean("check_lowercase", true).putString("WEATHER_TIMEZONE", "Asia/Tokyo").commit();
			UpgradeHelper.upgrade((ACWApplication) home.app);

			String at = "release " + release;
			// Below 14 the operator text becomes the #OPERATOR# token; below 54 an offset of 2
			// becomes 120, sixty times as much.
			assertEquals(at, release < 14 ? "#OPERATOR#" : "Network Operator", prefs.getString("area02", null));
			assertEquals(at, release < 54 ? 120 : 2, prefs.getInt("WEATHER_OFFSET", 0));
			// Below 59 check_useampm gives cfg_clock_style H12; below 598 check_lowercase gives
			// cfg_string_style L and is removed; below 710 WEATHER_TIMEZONE gives config_timezone.
			assertEquals(at, release < 59 ? "H12" : null, prefs.getString("cfg_clock_style", null));
			assertEquals(at, release < 598 ? "L" : null, prefs.getString("cfg_string_style", null));
			assertEquals(at, release >= 598, prefs.contains("check_lowercase"));
			assertEquals(at, release < 710 ? "Asia/Tokyo" : null, prefs.getString("config_timezone", null));
		}
	}
}
