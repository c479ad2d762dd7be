/*
 * Robolectric tests of adding a widget and its first configuration screen. They cover the defaults
 * written for each widget size, the preview and area summaries, the result returned by save,
 * cancel and back, and a launch without a widget id. Each test uses a fresh HomeScreen to add
 * widgets, open MainConfigureActivity for them and run the services they start.
 */
package org.qualevik.acw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qualevik.acwlib.ACWProvider;
import org.qualevik.acwlib.WidgetProvider2x1;
import org.qualevik.configure.ConfigHelper;
import org.qualevik.configure.MainConfigureActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AddWidgetTest {
	private final HomeScreen home = new HomeScreen();

	@Test
	public void saveLoadsDefaultsShowsThePreviewAndDrawsTheWidget() {
		int id = home.addWidget(ACWProvider.class);
		MainConfigureActivity activity = home.configure(id).get();
		// For a 4x1 widget, opening the screen has already stored the classic template, before
		// anything is saved.
		assertEquals("widget_theme_classic", ConfigHelper.getPrefs(activity, id).getString("conf_widget_layout", null));
		ViewGroup sample = (ViewGroup) activity.findViewById(R.id.conf_widget_sample);
		assertNotNull(((ImageView) sample.findViewById(R.id.widget_time_h)).getDrawable());
		// The third area's summary shows the level as ?? because no battery broadcast has arrived
		// in this test.
		assertEquals("Battery ??%", activity.findPreference("area03").getSummary());

		activity.findViewById(R.id.configuration_save).performClick();
		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The result carries the widget id, so the host knows which widget the configuration
		// belongs to.
		assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// The hour view of the placed widget is drawn only after the started services run.
		home.runServices();
		assertNotNull(((ImageView) home.widgetView(id).findViewById(R.id.widget_time_h)).getDrawable());
	}

	@Test
	public void cancelAndBackLeaveTheResultCanceled() {
		ActivityController<MainConfigureActivity> c = home.configure(home.addWidget(ACWProvider.class));
		c.get().findViewById(R.id.configuration_cancel).performClick();
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());

		c = home.configure(home.addWidget(ACWProvider.class));
		// Back finishes with the same canceled result as the cancel button.
		c.get().onBackPressed();
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
	}

	@Test
	public void noWidgetIdClosesTheScreen() {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		// The intent has no widget id extra, so the screen closes in onCreate.
		assertTrue(Robolectric.buildActivity(MainConfigureActivity.class, intent).create().get().isFinishing());
	}

	@Test
	public void aTwoCellWidgetGetsItsTemplateAndOnlyItsAreaRows() {
		int id = home.addWidget(WidgetProvider2x1.class);
		MainConfigureActivity activity = home.configure(id).get();
		// A 2x1 widget gets its own template. Only the first area is enabled, and a disabled area
		// shows the not-available summary.
		assertEquals("widget_theme_2x1_classic", ConfigHelper.getPrefs(activity, id).getString("conf_widget_layout", null));
		assertTrue(activity.findPreference("area01").isEnabled());
		assertFalse(activity.findPreference("area02").isEnabled());
		assertEquals("not available on this template", activity.findPreference("area05").getSummary());
	}
}
