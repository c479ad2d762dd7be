/*
 * Drives the running app with system events and checks what reaches the widgets. The events are
 * the minute alarm, update and time broadcasts, a widget whose update fails, screen off and on,
 * battery changes, a restart during battery timing, lock-mode taps, migration of an older stored
 * release, the free package's hidden parts, and saving and restoring settings. A redraw is checked
 * by comparing the hour view's bitmap with the hour rendered for the default time zone. The tests
 * move that zone, and the After method puts it back.
 */
package org.qualevik.acw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Environment;
import android.text.Html;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qualevik.acwlib.ACWApplication;
import org.qualevik.acwlib.ACWProvider;
import org.qualevik.acwlib.TickReceiver;
import org.qualevik.acwlib.WidgetProvider2x1;
import org.qualevik.acwlib.service.NotificationService;
import org.qualevik.configure.ConfigHelper;
import org.qualevik.configure.MainConfigureActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {
	private final HomeScreen home = new HomeScreen();
	private final TimeZone zone = TimeZone.getDefault();

	/**
	 * The tests change the JVM default time zone, which would otherwise carry over into later
	 * tests.
	 */
	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void theMinuteAlarmUpdateAndTimeBroadcastsRedrawTheWidgets() throws Exception {
		int first = home.addConfiguredWidget(ACWProvider.class);
		int second = home.addConfiguredWidget(WidgetProvider2x1.class);

		moveTo("Asia/Tokyo");
		// Sending the alarm's pending intent delivers the intent with no action, which makes
		// ACWProvider refresh every widget, so both widgets show the Tokyo hour.
		shadowOf(home.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		home.runServices();
		assertHour(first, "Asia/Tokyo");
		assertHour(second, "Asia/Tokyo");

		moveTo("Europe/Rome");
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(home.app, ACWProvider.class);
		// This update names only the first widget, so only that widget's hour is checked.
		home.app.sendBroadcast(update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { first }));
		home.runServices();
		assertHour(first, "Europe/Rome");

		for (String action : new String[] { Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED }) {
			// Each time broadcast follows a change of zone, so only a redraw of both widgets makes
			// their hours match.
			moveTo(action.equals(Intent.ACTION_TIME_CHANGED) ? "America/New_York" : "Australia/Sydney");
			home.app.sendBroadcast(new Intent(action));
			home.runServices();
			assertHour(first, TimeZone.getDefault().getID());
			assertHour(second, TimeZone.getDefault().getID());
		}
	}

	@Test
	public void aWidgetWhoseUpdateFailsLeavesLaterUpdatesRunning() {
		int broken = home.addConfiguredWidget(ACWProvider.class);
		int id = home.addConfiguredWidget(ACWProvider.class);
		// color_main gets a string of five hex digits, which this test uses to make one widget's
		// update fail. The broken widget is added first, so later widgets are updated after it.
		ConfigHelper.getPrefs(home.app, broken).edit().putString("color_main", "#12345").commit();
		home.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		home.runServices();
		moveTo("Asia/Tokyo");
		home.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		home.runServices();
		// The second broadcast must still redraw the other widget even though the broken one
		// failed before it.
		assertHour(id, "Asia/Tokyo");
	}

	@Test
	public void screenOffStopsTheTicksAndScreenOnRedraws() {
		int id = home.addConfiguredWidget(ACWProvider.class);
		home.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		HomeScreen.idle();
		assertFalse(tickReceiverRegistered());
		moveTo("Asia/Tokyo");
		// With the screen off the tick receiver is unregistered, so a tick starts no service even
		// though the zone has changed.
		home.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		HomeScreen.idle();
		assertNull(shadowOf(home.app).peekNextStartedService());

		home.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Screen on registers the tick receiver again and redraws with the zone that was set while
		// the screen was off.
		home.runServices();
		assertTrue(tickReceiverRegistered());
		assertHour(id, "Asia/Tokyo");
	}

	@Test
	public void batteryBroadcastsGiveTheLevelAndThenTheEstimate() throws Exception {
		int id = home.addConfiguredWidget(ACWProvider.class);
		battery(50);
		// The first reading gives only the level; an estimate needs a level change first.
		assertArea(id, "Battery 50%");
		// Battery times are kept in whole seconds, so this wait makes the step from 50 to 49 take
		// at least one second.
		Thread.sleep(1100);
		battery(49);
		assertArea(id, "Battery 49% <10m");
		battery(50);
		// Going back up keeps the estimate made while discharging.
		assertArea(id, "Battery 50% <10m");
	}

	@Test
	public void aRestartKeepsTheLevelThatTheBatteryTimingWindowStartedAt() throws Exception {
		battery(60);
		Thread.sleep(2000);
		battery(59);
		((ACWApplication) home.app).onCreate();
		Thread.sleep(2000);
		battery(58);
		Thread.sleep(2000);
		battery(57);
		SharedPreferences global = ConfigHelper.getGlobalPrefs(home.app);
		int window = global.getInt("BAT_LASTCHECK", 0) - global.getInt("BAT_FIRSTCHECK", 0);
		// Three drops, from 60 to 57, span the window from BAT_FIRSTCHECK to BAT_LASTCHECK, so the
		// seconds per level are the window divided by 3. The two-second waits keep every step
		// above zero.
		assertEquals(window / 3, global.getInt("BAT_DSTEP", 0));
	}

	@Test
	public void inLockModeATapPostsANotificationThatOpensTheConfiguration() throws Exception {
		int locked = home.addWidget(ACWProvider.class);
		// The lock flag is stored before configuration, so the configured widget starts in lock
		// mode.
		ConfigHelper.getPrefs(home.app, locked).edit().putBoolean("check_lock", true).commit();
		home.addConfiguredWidget(locked);
		int open = home.addConfiguredWidget(ACWProvider.class);

		home.widgetView(open).performClick();
		Intent configure = shadowOf(home.app).getNextStartedActivity();
		assertEquals(MainConfigureActivity.class.getName(), configure.getComponent().getClassName());
		assertEquals(open, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		home.widgetView(locked).performClick();
		assertNull(shadowOf(home.app).peekNextStartedActivity());
		// A tap on the locked widget starts no activity; it starts NotificationService instead.
		assertEquals(NotificationService.class.getName(), shadowOf(home.app).peekNextStartedService().getComponent().getClassName());
		home.runServices();
		Notification notification = shadowOf(home.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		// The notification's content intent opens the configuration for the locked widget's id.
		notification.contentIntent.send();
		configure = shadowOf(home.app).getNextStartedActivity();
		assertEquals(MainConfigureActivity.class.getName(), configure.getComponent().getClassName());
		assertEquals(locked, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void anOlderStoredReleaseMigratesEachWidgetOnceOnStart() {
		SharedPreferences global = ConfigHelper.getGlobalPrefs(home.app);
		// Storing release 13 in the global preferences makes the next onCreate migrate every
		// widget.
		global.edit().putInt("ACW_RELEASE", 13).commit();
		int id = home.addWidget(ACWProvider.class);
		SharedPreferences prefs = ConfigHelper.getPrefs(home.app, id);
		prefs.edit().putString("area01", "Battery Status").putString("area02", "Network Operator").putInt("WEATHER_OFFSET", 2)
				.putBoolean("check_useampm", true).putBoolean("check_lowercase", true)
				.putString("WEATHER_TIMEZONE", "Asia/Tokyo").commit();

		((ACWApplication) home.app).onCreate();
		assertEquals(710, global.getInt("ACW_RELEASE", 0));
		assertEquals("Battery #BATTLEVEL# #BATTLEFT#", prefs.getString("area01", null));
		assertEquals("#OPERATOR#", prefs.getString("area02", null));
		// The weather offset is scaled by 60, so 2 becomes 120. check_useampm becomes the H12
		// clock style. check_lowercase becomes the L string style and is removed. WEATHER_TIMEZONE
		// is copied to config_timezone.
		assertEquals(120, prefs.getInt("WEATHER_OFFSET", 0));
		assertEquals("H12", prefs.getString("cfg_clock_style", null));
		assertEquals("L", prefs.getString("cfg_string_style", null));
		assertFalse(prefs.contains("check_lowercase"));
		assertEquals("Asia/Tokyo", prefs.getString("config_timezone", null));

		prefs.edit().putString("area01", "Memory Free").commit();
		((ACWApplication) home.app).onCreate();
		// The stored release is now 710, so a second onCreate leaves a later edit alone.
		assertEquals("Memory Free", prefs.getString("area01", null));
	}

	@Test
	public void theFreePackageHidesProPartsAndTheGoProDialogOpensTheStore() {
		MainConfigureActivity main = home.configure(home.addWidget(ACWProvider.class)).get();
		for (String pro : new String[] { "action_left", "action_right", "conf_save", "conf_restore" }) {
			// The key is the assert message, so a failure names the pro preference that was shown.
			assertNull(pro, main.findPreference(pro));
		}
		HomeScreen.clickPreference(main, "dialog_gopro");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ArrayList<View> shown = new ArrayList<View>();
		String text = Html.fromHtml(home.app.getString(R.string.dialog_buypro)).toString();
		dialog.getWindow().getDecorView().findViewsWithText(shown, text, View.FIND_VIEWS_WITH_TEXT);
		// The dialog shows the buy-pro text, rendered from HTML, exactly once.
		assertEquals(1, shown.size());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HomeScreen.idle();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=org.qualevik.acw.pro", store.getDataString());
	}

	@Test
	public void savedSettingsAreRestoredAndAFileHoldingOtherObjectsIsRefused() throws Exception {
		SharedPreferences prefs = ConfigHelper.getPrefs(home.app, home.addConfiguredWidget(ACWProvider.class));
		ConfigHelper.storeToFile(home.app, prefs, "ACWPrefs.acw");
		prefs.edit().putString("color_main", "#FF0000FF").putInt("textsize_big", 30).commit();
		ConfigHelper.readFromFile(home.app, prefs, "ACWPrefs.acw");
		// Reading the file puts back the values saved before the edit.
		assertEquals("#AA222222", prefs.getString("color_main", null));
		assertEquals(45, prefs.getInt("textsize_big", 0));

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("color_main", "#FF0000FF");
		map.put("saved", new Date());
		// The file is written at the same path that storeToFile and readFromFile were given, under
		// SETTINGS_SDPATH on external storage, so it replaces the saved settings.
		File file = new File(Environment.getExternalStorageDirectory(), ConfigHelper.SETTINGS_SDPATH + "/ACWPrefs.acw");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(map);
		}
		// The map holds a Date besides a string; reading it leaves the preferences as they were.
		ConfigHelper.readFromFile(home.app, prefs, "ACWPrefs.acw");
		assertEquals("#AA222222", prefs.getString("color_main", null));
	}

	/**
	 * True when any registered receiver is a TickReceiver.
	 */
	private boolean tickReceiverRegistered() {
		for (ShadowApplication.Wrapper w : shadowOf(home.app).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof TickReceiver) {
				return true;
			}
		}
		return false;
	}

	private void battery(int level) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// A scale of 100 makes the level a percentage; the status is always discharging in these
		// tests.
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
		home.app.sendBroadcast(intent);
		home.runServices();
	}

	private void assertArea(int id, String text) {
		// Looks for the text in the widget's third area; the same text is the failure message.
		assertTrue(text, home.showsArea(home.widgetView(id), R.id.widget_area_03, text));
	}

	private static void moveTo(String zone) {
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
	}

	private void assertHour(int id, String zone) {
		// The hour view is compared with the zone's hour drawn at size 45 in the default typeface,
		// using the same digit reference string as the clock checks in DrawTest.
		assertTrue(zone, HomeScreen.bitmap(home.widgetView(id), R.id.widget_time_h)
				.sameAs(home.rendered(HomeScreen.hour(zone), 45, Typeface.DEFAULT, "1234567890")));
	}
}
