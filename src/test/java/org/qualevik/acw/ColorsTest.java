/*
 * Follows one colour edit from the colour screen to the live preview and then to the drawn widget.
 * The widget is configured and the colour screen is opened from the main screen. The color_main
 * text preference is then set through its dialog. Each background is read as a ColorDrawable
 * colour.
 */
package org.qualevik.acw;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.preference.EditTextPreference;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qualevik.acwlib.ACWProvider;
import org.qualevik.configure.ColorConfigureActivity;
import org.qualevik.configure.MainConfigureActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorsTest {
	private final HomeScreen home = new HomeScreen();

	@Test
	public void anEnteredColourReachesThePreviewAndTheWidget() {
		int id = home.addConfiguredWidget(ACWProvider.class);
		ActivityController<MainConfigureActivity> main = home.configure(id);
		ActivityController<ColorConfigureActivity> colors = HomeScreen.open(main, "conf_widget_color", ColorConfigureActivity.class);

		HomeScreen.clickPreference(colors.get(), "color_main");
		((EditTextPreference) colors.get().findPreference("color_main")).getEditText().setText("#FF0000FF");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the preview redraw after the dialog closes.
		HomeScreen.idle();
		assertEquals(0xFF0000FF, background(colors.get().findViewById(R.id.conf_widget_sample), R.id.widget_main_bg01));

		// The colour screen is taken through pause, stop and destroy before services run; that is
		// the path by which the widget is redrawn here.
		colors.pause().stop().destroy();
		home.runServices();
		assertEquals(0xFF0000FF, background(home.widgetView(id), R.id.widget_main_bg01));
		// The secondary background does not take the entered colour and keeps the value asserted
		// here.
		assertEquals(0x66444444, background(home.widgetView(id), R.id.widget_secondary_bg01));
	}

	private static int background(View parent, int viewId) {
		return ((ColorDrawable) parent.findViewById(viewId).getBackground()).getColor();
	}
}
