package org.qualevik.acw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.qualevik.acwlib.UpdateService;
import org.qualevik.acwlib.WeatherForecast;
import org.qualevik.acwlib.WidgetHelper;
import org.qualevik.configure.MainConfigureActivity;
import org.qualevik.utils.TextRender;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Plays the home screen on Robolectric: installs the widget providers, binds widget ids, opens
 * their configuration screen, runs the services that the app started and reads the drawn widgets.
 */
public class HomeScreen {
	private static int nextId = 100;

	public final Application app = RuntimeEnvironment.getApplication();
	public final AppWidgetManager awm = AppWidgetManager.getInstance(app);
	private final ShadowAppWidgetManager shadowAwm = shadowOf(awm);

	/**
	 * Each test is a new process with a new application, but Robolectric keeps the app's static
	 * state between tests: empty the per-process caches that hold the previous application.
	 */
	public HomeScreen() {
		waitForUpdates();
		((Map<?, ?>) staticField(WidgetHelper.class, "instanceMap")).clear();
		((Map<?, ?>) staticField(WeatherForecast.class, "instanceMap")).clear();
		((Collection<?>) staticField(UpdateService.class, "sAppWidgetIds")).clear();
	}

	static Object staticField(Class<?> cls, String name) {
		try {
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public int addWidget(Class<?> provider) {
		ComponentName cn = new ComponentName(app, provider);
		AppWidgetProviderInfo pi = new AppWidgetProviderInfo();
		pi.provider = cn;
		pi.initialLayout = R.layout.loading;
		shadowAwm.addInstalledProvider(pi);
		int id = nextId++;
		shadowAwm.bindAppWidgetId(id, cn);
		return id;
	}

	public ActivityController<MainConfigureActivity> configure(int widgetId) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(MainConfigureActivity.class, intent).setup();
	}

	/** Gives the device a network position that its geocoder resolves to the locality and postal code. */
	public void placeDevice(double latitude, double longitude, String locality, String postalCode) {
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		DeviceGeocoder.address = new Address(Locale.getDefault());
		DeviceGeocoder.address.setLocality(locality);
		DeviceGeocoder.address.setPostalCode(postalCode);
	}

	/** Adds a widget, opens its configuration and presses Save, as a user does. */
	public int addConfiguredWidget(Class<?> provider) {
		return addConfiguredWidget(addWidget(provider));
	}

	/** Opens the configuration of a widget that was added and presses Save. */
	public int addConfiguredWidget(int id) {
		ActivityController<MainConfigureActivity> c = configure(id);
		c.get().findViewById(R.id.configuration_save).performClick();
		c.pause().stop().destroy();
		runServices();
		return id;
	}

	/** Clicks the row of a preference in a preference screen's list. */
	public static void clickPreference(PreferenceActivity activity, String key) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == screen.findPreference(key)) {
				activity.getListView().performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Taps a preference of the screen, leaves the screen as Android does, and starts what the tap opened. */
	public static <T extends Activity> ActivityController<T> open(ActivityController<? extends PreferenceActivity> screen, String key, Class<T> cls) {
		clickPreference(screen.get(), key);
		screen.pause();
		return follow(screen.get(), cls);
	}

	/** Starts the next activity that the given one asked for. */
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(cls.getName())) {
			throw new AssertionError("not started: " + cls.getName() + ", got " + next);
		}
		return Robolectric.buildActivity(cls, next).setup();
	}

	/** Runs every service that was started, as Android would, and waits for the update worker. */
	@SuppressWarnings("unchecked")
	public void runServices() {
		idle();
		Intent intent;
		int startId = 1;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				Robolectric.buildService(cls, intent).create().get().onStartCommand(intent, 0, startId++);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			waitForUpdates();
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until background work (AsyncTasks) has brought the condition about. */
	public static void idleUntil(BooleanSupplier condition) {
		for (int tries = 0; tries < 1000; tries++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		throw new AssertionError("condition not reached");
	}

	/**
	 * Waits until the update worker has drained its queue (UpdateService's private flag, set
	 * before the worker starts) and then left UpdateService.run.
	 */
	public static void waitForUpdates() {
		for (int tries = 0; tries < 1000; tries++) {
			boolean busy = (Boolean) staticField(UpdateService.class, "sThreadRunning");
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement e : stack) {
					busy |= e.getClassName().equals(UpdateService.class.getName()) && e.getMethodName().equals("run");
				}
			}
			if (!busy) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new AssertionError("update worker still running");
	}

	public View widgetView(int widgetId) {
		return shadowAwm.getViewFor(widgetId);
	}

	/** The bitmap that an ImageView inside the parent shows. */
	public static Bitmap bitmap(View parent, int viewId) {
		return ((BitmapDrawable) ((ImageView) parent.findViewById(viewId)).getDrawable()).getBitmap();
	}

	/** Whether an area of the widget shows the text, white in the default font at the default area size. */
	public boolean showsArea(View widget, int viewId, String text) {
		return bitmap(widget, viewId).sameAs(rendered(text, 12, Typeface.DEFAULT, 12, "Fjy"));
	}

	/** The hour of the day, two digits, in a time zone. */
	public static String hour(String zone) {
		SimpleDateFormat format = new SimpleDateFormat("HH");
		format.setTimeZone(TimeZone.getTimeZone(zone));
		return format.format(new Date());
	}

	/** What TextRender draws for white clock text of the given size, font and reference digits. */
	public Bitmap rendered(String text, int size, Typeface font, String reference) {
		return rendered(text, size, font, 45, reference);
	}

	/** What TextRender draws for white text of the given size and font, on the reference text's height. */
	public Bitmap rendered(String text, int size, Typeface font, int referenceSize, String reference) {
		FrameLayout parent = new FrameLayout(app);
		ImageView image = new ImageView(app);
		image.setId(R.id.widget_time_h);
		parent.addView(image);
		TextRender.renderView(parent, app, text, R.id.widget_time_h, Color.WHITE, size, font, referenceSize, reference, 0, false, false);
		return bitmap(parent, R.id.widget_time_h);
	}

	/** Lays a view out at the given size in pixels and writes it to target/NAME.png over a grey wallpaper. */
	public static File savePng(View v, int width, int height, String name) throws IOException {
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, width, height);
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.rgb(0x60, 0x70, 0x60));
		v.draw(canvas);
		File file = new File("target", name + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
