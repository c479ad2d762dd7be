/*
 * Checks the screen that chooses a widget's layout. It is opened from a new widget's configuration
 * screen through the conf_widget_layout preference. Each row's preview must carry the row's title
 * as its content description. Picking a row must store the choice, close the picker and show that
 * layout both in the configuration sample and on the drawn widget. A two-cell widget is offered a
 * single layout.
 */
package org.qualevik.acw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qualevik.acwlib.ACWProvider;
import org.qualevik.acwlib.WidgetProvider2x1;
import org.qualevik.configure.ConfigHelper;
import org.qualevik.configure.MainConfigureActivity;
import org.qualevik.preference.TemplatePickerActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TemplatePickerTest {
	private final HomeScreen home = new HomeScreen();

	@Test
	public void aPickedTemplateIsStoredPreviewedAndDrawn() {
		int id = home.addWidget(ACWProvider.class);
		ActivityController<MainConfigureActivity> main = home.configure(id);
		TemplatePickerActivity picker = openPicker(main);
		ListAdapter adapter = picker.getListAdapter();
		// Nine rows for the full-size provider, against the single row the two-cell provider gets
		// in the second test.
		assertEquals(9, adapter.getCount());
		// Index of the row titled Right, found while every row is checked, so the click below does
		// not depend on the order of templates.
		int right = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, picker.getListView());
			ViewGroup content = (ViewGroup) row.findViewById(R.id.template_content);
			String title = ((TextView) row.findViewById(R.id.template_title)).getText().toString();
			// A preview's first child carries the template title as its content description; the
			// sample and the widget are told apart by that same property further down.
			assertEquals(title, content.getChildAt(0).getContentDescription());
			if (title.equals("Right")) {
				right = i;
			}
		}

		picker.getListView().performItemClick(null, right, 0);
		assertTrue(picker.isFinishing());
		assertEquals("widget_theme_right", ConfigHelper.getPrefs(home.app, id).getString("conf_widget_layout", null));
		// The configuration screen is resumed, as on returning from the picker, before its sample
		// is read.
		main.resume();
		ViewGroup sample = (ViewGroup) main.get().findViewById(R.id.conf_widget_sample);
		assertEquals("Right", sample.getChildAt(0).getContentDescription());

		main.get().findViewById(R.id.configuration_save).performClick();
		// Save starts services; running them draws the widget with the stored layout.
		home.runServices();
		assertEquals("Right", home.widgetView(id).getContentDescription());
	}

	@Test
	public void aTwoCellWidgetIsOfferedOnlyTheTwoCellTemplate() {
		TemplatePickerActivity picker = openPicker(home.configure(home.addWidget(WidgetProvider2x1.class)));
		assertEquals(1, picker.getListAdapter().getCount());
		// The adapter's items are layout resource ids, so the one item must be the two-cell
		// layout.
		assertEquals(R.layout.widget2x1, picker.getListAdapter().getItem(0));
	}

	/**
	 * Taps the layout preference, pauses the configuration screen and starts the picker it asked
	 * for; HomeScreen.open fails if any other activity was started.
	 */
	private TemplatePickerActivity openPicker(ActivityController<MainConfigureActivity> main) {
		return HomeScreen.open(main, "conf_widget_layout", TemplatePickerActivity.class).get();
	}
}
