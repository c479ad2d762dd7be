package org.qualevik.acw;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qualevik.acwlib.ACWProvider;
import org.qualevik.acwlib.WidgetProvider2x1;
import org.qualevik.acwlib.WidgetProvider5x1;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import weatherstub.WeatherServer;

/**
 * The start: plays the home screen on a device in London, with the weather stand-in serving.
 * Adds one widget of each provider, saves each configuration screen, runs the services that were
 * started and writes each drawn widget to target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		WeatherServer weather = WeatherServer.start();
		HomeScreen home = new HomeScreen();
		home.placeDevice(51.5, -0.12, "London", "EC1A");
		Object[][] widgets = { { ACWProvider.class, 4 }, { WidgetProvider2x1.class, 2 }, { WidgetProvider5x1.class, 5 } };
		for (Object[] w : widgets) {
			int id = home.addConfiguredWidget((Class<?>) w[0]);
			View view = home.widgetView(id);
			int cells = (Integer) w[1];
			System.out.println("Widget " + id + " (" + cells + "x1): "
					+ HomeScreen.savePng(view, cells * 110 * 2, 160, "widget-" + cells + "x1"));
		}
		weather.stop();
	}
}
