/*
 * Checks that each clock style and clock option stored in a widget's preferences changes what the
 * widget draws. After each change, redraw sends a minute tick, runs services and returns the time
 * the drawing used. assertClock then compares the hour, separator, minute and text views with text
 * rendered at sizes 45 and 12.
 */
package org.qualevik.acw;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qualevik.acwlib.ACWProvider;
import org.qualevik.configure.ConfigHelper;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawTest {
	private static final String DIGITS = "1234567890";
	private final HomeScreen home = new HomeScreen();

	@Test
	public void clockStylesAndOptionsReachTheWidget() {
		int id = home.addConfiguredWidget(ACWProvider.class);
		SharedPreferences prefs = ConfigHelper.getPrefs(home.app, id);

		prefs.edit().putString("cfg_clock_style", "H12").putBoolean("check_zeropad", false)
				.putBoolean("check_usecolon", true).putBoolean("check_clock_upampm", true).commit();
		Calendar now = redraw();
		// Calendar.HOUR is 0 at noon and midnight, where the 12-hour style draws 12. Without zero
		// padding, an hour such as 9 has no leading 0.
		int hour = now.get(Calendar.HOUR) == 0 ? 12 : now.get(Calendar.HOUR);
		// The colon option gives ':', and the upper-case option gives 'AM' or 'PM'.
		assertClock(id, "" + hour, ":", format("mm", now), now.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM", DIGITS);

		prefs.edit().putString("cfg_clock_style", "H24").putBoolean("check_zeropad", true)
				.putBoolean("check_usecolon", false).commit();
		now = redraw();
		// Without the colon option the separator is a dot, and the 24-hour style has no AM/PM
		// text.
		assertClock(id, format("HH", now), ".", format("mm", now), "", DIGITS);

		prefs.edit().putString("cfg_clock_style", "MDL").commit();
		now = redraw();
		// The long month style shows the full month name and the day of month. It also shows the
		// weekday abbreviation in upper case, because the upper-case option is still on.
		assertClock(id, format("MMMM", now), " ", format("dd", now), format("EEE", now).toUpperCase(), "Jj");

		prefs.edit().putString("cfg_clock_style", "MDS").putBoolean("check_clock_upampm", false).commit();
		now = redraw();
		assertClock(id, format("MMM", now), " ", format("dd", now), "", "Jj");

		prefs.edit().putString("cfg_clock_style", "DIS").commit();
		redraw();
		// DIS draws empty text in all four views.
		assertClock(id, "", "", "", "", DIGITS);
	}

	/** Sends a minute tick and runs the update; again if the minute turned meanwhile. */
	private Calendar redraw() {
		// If the minute turned between reading the time and drawing, the expected text would be a
		// minute off, so the tick is sent again until both readings agree.
		while (true) {
			Calendar before = Calendar.getInstance();
			home.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			home.runServices();
			if (Calendar.getInstance().get(Calendar.MINUTE) == before.get(Calendar.MINUTE)) {
				return before;
			}
		}
	}

	private static String format(String pattern, Calendar c) {
		// Formats with the JVM's default locale and time zone.
		return new SimpleDateFormat(pattern).format(c.getTime());
	}

	private void assertClock(int id, String h, String sep, String m, String text, String reference) {
		View widget = home.widgetView(id);
		assertDrawn(widget, R.id.widget_time_h, h, 45, reference);
		assertDrawn(widget, R.id.widget_time_sep, sep, 45, reference);
		assertDrawn(widget, R.id.widget_time_m, m, 45, reference);
		assertDrawn(widget, R.id.widget_time_text, text, 12, reference);
	}

	private void assertDrawn(View widget, int viewId, String text, int size, String reference) {
		// The failure message names the text that did not match.
		assertTrue("'" + text + "' drawn", HomeScreen.bitmap(widget, viewId).sameAs(home.rendered(text, size, Typeface.DEFAULT, reference)));
	}
}
