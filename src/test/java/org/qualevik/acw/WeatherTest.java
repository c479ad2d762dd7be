/*
 * Checks the weather shown by the ACWProvider widget against the local weather server, which is
 * started anew for each test. The tests cover the configuration screen's place picker, weather and
 * time for a fixed place, weather for the device's own location, and when the forecast feed is
 * fetched. Each test sets preferences or the device, saves the configuration through HomeScreen
 * and runs the started services. It then compares the drawn areas pixel for pixel with text
 * rendered the same way, or counts the server's recorded requests.
 */
package org.qualevik.acw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qualevik.acwlib.ACWProvider;
import org.qualevik.acwlib.WeatherForceUpdate;
import org.qualevik.configure.ConfigHelper;
import org.qualevik.configure.MainConfigureActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weatherstub.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class WeatherTest {
	/**
	 * Today's place, conditions and temperatures; the next constant holds tomorrow's conditions
	 * and temperatures.
	 */
	private static final String WEATHER = "#MLOCALITY# #MWCONDITIONS# #MWTEMP# #MWHIGH#/#MWLOW#";
	private static final String TOMORROW = "#MW1DCOND# #MW1DHIGH#/#MW1DLOW#";
	private final HomeScreen home = new HomeScreen();
	private WeatherServer weather;

	@Before
	public void startWeatherService() throws Exception {
		// A server per test; stopping it after each test frees its fixed port for the next.
		weather = WeatherServer.start();
	}

	@After
	public void stopWeatherService() {
		weather.stop();
	}

	@Test
	public void thePickerFindsAPlaceAndSavesItOrSaysNotFound() {
		int id = home.addWidget(ACWProvider.class);
		MainConfigureActivity main = home.configure(id).get();
		// The lower-case "rome" still finds Rome, since the server's lookup ignores case.
		Dialog dialog = check(main, "rome");
		assertEquals("Found: Rome, Italy\nTz: Europe/Rome", current(dialog));
		dialog.findViewById(R.id.btn_lsave).performClick();
		assertFalse(dialog.isShowing());
		SharedPreferences prefs = ConfigHelper.getPrefs(home.app, id);
		// The place is stored as woeid/name, and the zone from the time-zone lookup is stored
		// beside it.
		assertEquals("721943/Rome, Italy", prefs.getString("location_woeid", null));
		assertEquals("Europe/Rome", prefs.getString("config_timezone", null));
		assertEquals("Current: Rome, Italy\nTime: Europe/Rome", main.findPreference("location_woeid").getSummary());

		// A failed lookup keeps Save disabled, and Cancel leaves the saved place untouched.
		dialog = check(main, "Atlantis");
		assertEquals("Not found", current(dialog));
		assertFalse(dialog.findViewById(R.id.btn_lsave).isEnabled());
		dialog.findViewById(R.id.btn_lcancel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("721943/Rome, Italy", prefs.getString("location_woeid", null));
	}

	@Test
	public void aFixedPlaceGivesTheWidgetItsWeatherAndItsTime() {
		int id = home.addWidget(ACWProvider.class);
		ConfigHelper.getPrefs(home.app, id).edit().putBoolean("check_location_manual", true)
				.putBoolean("check_location_timezone", true).putBoolean("check_celsius", true)
				.putString("location_woeid", "1118370/Tokyo, Japan").putString("config_timezone", "Asia/Tokyo")
				.putString("area01", WEATHER).putString("area02", TOMORROW).commit();
		// The hour is read before and after the update, so the check still passes if the hour
		// turns while the test runs; the clock must match one of the two.
		String before = HomeScreen.hour("Asia/Tokyo");
		home.addConfiguredWidget(id);
		String after = HomeScreen.hour("Asia/Tokyo");

		View widget = home.widgetView(id);
		// check_celsius makes the areas show °C, though the server's feed is in Fahrenheit.
		assertArea(widget, R.id.widget_area_01, "Tokyo Fair 12°C 14°C/6°C");
		assertArea(widget, R.id.widget_area_02, "Cloudy 15°C/7°C");
		assertTrue(HomeScreen.bitmap(widget, R.id.widget_time_h).sameAs(home.rendered(before, 45, Typeface.DEFAULT, "1234567890"))
				|| HomeScreen.bitmap(widget, R.id.widget_time_h).sameAs(home.rendered(after, 45, Typeface.DEFAULT, "1234567890")));
	}

	@Test
	public void withoutAFixedPlaceTheDevicesLocationGivesTheWeather() {
		// No fixed place is set here, so the device's network position and the geocoder's locality
		// and postal code make up the place query.
		home.placeDevice(51.5, -0.12, "London", "EC1A");
		int id = home.addWidget(ACWProvider.class);
		ConfigHelper.getPrefs(home.app, id).edit().putString("area01", WEATHER).commit();
		home.addConfiguredWidget(id);

		// The locality and postal code are joined by a space, which the query carries encoded as
		// +.
		assertTrue(weather.requests().contains("/geocode?q=London+EC1A"));
		assertArea(home.widgetView(id), R.id.widget_area_01, "London Light Rain 46°F 48°F/40°F");
	}

	@Test
	public void aForcedRefreshFetchesAtOnceOtherwiseTheIntervalThrottles() {
		// With a 30-minute interval, Rome fetched 29 minutes ago is not yet due while Tokyo
		// fetched 31 minutes ago is, so saving the two fetches only Tokyo.
		int recent = fixedWidget("721943/Rome, Italy", 29);
		int due = fixedWidget("1118370/Tokyo, Japan", 31);
		home.addConfiguredWidget(recent);
		assertEquals(0, feeds("721943"));
		home.addConfiguredWidget(due);
		assertEquals(0, feeds("721943"));
		assertEquals(1, feeds("1118370"));

		ActivityController<MainConfigureActivity> main = home.configure(recent);
		HomeScreen.clickPreference(main.get(), "weather_update");
		// The weather_update preference refreshes in the background and fetches both places
		// whether due or not, so the looper runs until Rome has one request and Tokyo two.
		HomeScreen.idleUntil(() -> feeds("721943") == 1 && feeds("1118370") == 2);
		// The tick runs the services again; Rome, just fetched, must not be asked a second time.
		tick();
		assertEquals(1, feeds("721943"));

		// WeatherForceUpdate fetches at once, regardless of the interval, shows a toast and
		// finishes.
		WeatherForceUpdate force = Robolectric.buildActivity(WeatherForceUpdate.class).setup().get();
		HomeScreen.idleUntil(force::isFinishing);
		assertEquals("Weather Updated", ShadowToast.getTextOfLatestToast());
		assertEquals(2, feeds("721943"));

		// A feed that does not parse leaves the widget's weather as it was.
		ConfigHelper.getPrefs(home.app, recent).edit().putString("location_woeid", "999/Nowhere").commit();
		Robolectric.buildActivity(WeatherForceUpdate.class).setup();
		// The wait ensures the request for 999 was made, so the tick's redraw follows that failed
		// update.
		HomeScreen.idleUntil(() -> feeds("999") == 1);
		tick();
		assertArea(home.widgetView(recent), R.id.widget_area_01, "Rome Cloudy 50°F 55°F/41°F");
	}

	/** A widget at a fixed place whose weather was last fetched some minutes ago, refreshed every 30. */
	private int fixedWidget(String place, int minutesAgo) {
		int id = home.addWidget(ACWProvider.class);
		ConfigHelper.getPrefs(home.app, id).edit().putBoolean("check_location_manual", true)
				.putString("location_woeid", place).putString("WEATHER_WOEID", place.split("/")[0])
				.putLong("WEATHER_UPDATED", System.currentTimeMillis() - minutesAgo * 60 * 1000L)
				.putString("cfg_refresh_interval", "30").putString("area01", WEATHER).commit();
		return id;
	}

	/**
	 * Sends the per-minute time broadcast and runs whatever services it started, giving the app
	 * its regular update pass.
	 */
	private void tick() {
		home.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		home.runServices();
	}

	/**
	 * Each logged entry is path, "?" and raw query, so this counts only requests where w is the
	 * sole parameter.
	 */
	private int feeds(String woeid) {
		return Collections.frequency(weather.requests(), "/forecastrss?w=" + woeid);
	}

	private void assertArea(View widget, int viewId, String text) {
		assertTrue(text, home.showsArea(widget, viewId, text));
	}

	/** Opens the location dialog from the configuration screen, types a place and presses Check. */
	private static Dialog check(MainConfigureActivity main, String place) {
		HomeScreen.clickPreference(main, "location_woeid");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Save stays disabled until a Check has found a place.
		assertFalse(dialog.findViewById(R.id.btn_lsave).isEnabled());
		((EditText) dialog.findViewById(R.id.edt_lcity)).setText(place);
		dialog.findViewById(R.id.btn_lcheck).performClick();
		// The lookup answers in the background; the status text stays empty until then.
		HomeScreen.idleUntil(() -> current(dialog).length() > 0);
		return dialog;
	}

	private static String current(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.txt_lcurrent)).getText().toString();
	}
}
