/*
 * Feeds token strings to UpdateParser for a new widget and checks how each token is expanded and
 * how the widget's string style changes case. The next alarm is put into system settings first.
 * The expected dates are formatted from the current time, so the checks hold on any day.
 */
package org.qualevik.acw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.provider.Settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qualevik.acwlib.ACWProvider;
import org.qualevik.acwlib.UpdateParser;
import org.qualevik.configure.ConfigHelper;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateParserTest {
	private final HomeScreen home = new HomeScreen();

	@Test
	public void tokensAreExpandedAndTheStringStyleApplies() {
		int id = home.addWidget(ACWProvider.class);
		SharedPreferences prefs = ConfigHelper.getPrefs(home.app, id);
		Settings.System.putString(home.app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Mon 07:00");
		UpdateParser parser = new UpdateParser(home.app, prefs, id);

		// "####" collapses to "##", a date token whose pattern does not format (#dateqq#) gives
		// ERR, a lone "50#" stays as it is, and the outer spaces are trimmed.
		assertEquals("## " + new SimpleDateFormat("yyyy").format(new Date()) + " ERR 50#",
				parser.parse("  #### #DATEyyyy# #dateqq# 50#  "));
		// The battery level reads as ??% here, and #NEXTALARM# gives the settings value as it was
		// stored.
		assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(new Date()) + " Next Mon 07:00 Battery ??%",
				parser.parse("#DATEFULL# Next #NEXTALARM# Battery #battlevel#"));
		assertTrue(parser.parse("#FREEMEM# #UPTIME#").matches("\\d+Mb \\d+d \\d+h \\d+m"));
		// With no weather fetched, locality and temperature show placeholders, and the unit is °F
		// until check_celsius is set.
		assertEquals("-- --°F", parser.parse("#MLOCALITY# #MWTEMP#"));

		// U upper-cases the whole result, token values included, and L lower-cases it; the unit
		// switches to °C at the same time.
		prefs.edit().putString("cfg_string_style", "U").putBoolean("check_celsius", true).commit();
		assertEquals("BATTERY ??% --°C", parser.parse("Battery #BATTLEVEL# #MWTEMP#"));
		prefs.edit().putString("cfg_string_style", "L").commit();
		assertEquals("next mon 07:00", parser.parse("Next #NEXTALARM#"));
	}
}
