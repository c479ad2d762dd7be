/*
 * Tests the font screens of one widget. Picking a font stores its path and changes the drawn
 * clock, while picking Template Default removes the key. A scan finds a font copied to external
 * storage and the picker lists it. The text size buttons stop at their bounds. openFonts opens
 * FontConfigureActivity from the main screen, open and pick go one level deeper to
 * FontPickerActivity, and items reads the picker's list as strings.
 */
package org.qualevik.acw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qualevik.acwlib.ACWProvider;
import org.qualevik.configure.ConfigHelper;
import org.qualevik.configure.FontConfigureActivity;
import org.qualevik.preference.FontPickerActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FontsTest {
	/**
	 * This font file is read from the test machine's file system, both as a pick and as the source
	 * copied for the scan.
	 */
	private static final String SYSTEM_FONT = "/system/fonts/DejaVuSans.ttf";
	private final HomeScreen home = new HomeScreen();

	@Test
	public void aPickedFontIsStoredAndDrawnAndTemplateDefaultRemovesIt() {
		int id = home.addConfiguredWidget(ACWProvider.class);
		SharedPreferences prefs = ConfigHelper.getPrefs(home.app, id);
		ActivityController<FontConfigureActivity> fonts = openFonts(id);

		pick(fonts, "conf_font_clock", SYSTEM_FONT);
		assertEquals(SYSTEM_FONT, prefs.getString("conf_font_clock", null));
		// Resuming and pausing the font screen before services run lets the widget redraw with the
		// stored font.
		fonts.resume().pause();
		home.runServices();
		Bitmap separator = HomeScreen.bitmap(home.widgetView(id), R.id.widget_time_sep);
		assertTrue(separator.sameAs(home.rendered(".", 45, Typeface.createFromFile(SYSTEM_FONT), "1234567890")));
		// The separator must differ from the default typeface rendering, so the check above cannot
		// pass if the font is ignored.
		assertFalse(separator.sameAs(home.rendered(".", 45, Typeface.DEFAULT, "1234567890")));

		// The font screen is resumed before the picker opens again, because the previous pause
		// left it paused.
		pick(fonts.resume(), "conf_font_clock", "Template Default");
		// Template Default removes the key instead of storing its label.
		assertFalse(prefs.contains("conf_font_clock"));
		fonts.resume().pause();
		home.runServices();
		separator = HomeScreen.bitmap(home.widgetView(id), R.id.widget_time_sep);
		assertTrue(separator.sameAs(home.rendered(".", 45, Typeface.DEFAULT, "1234567890")));
	}

	@Test
	public void aScanFindsAFontOnTheSdCardAndThePickerListsIt() throws Exception {
		File font = new File(Environment.getExternalStorageDirectory(), "fonts/Scanned.ttf");
		font.getParentFile().mkdirs();
		// A real font file is copied under fonts on external storage so the scan has something to
		// find.
		Files.copy(new File(SYSTEM_FONT).toPath(), font.toPath());
		ActivityController<FontConfigureActivity> fonts = openFonts(home.addWidget(ACWProvider.class));

		HomeScreen.clickPreference(fonts.get(), "conf_font_scan");
		SharedPreferences global = ConfigHelper.getGlobalPrefs(home.app);
		// The scan finishes off the main thread, so the test waits until both the external storage
		// and the apps cache keys are written.
		HomeScreen.idleUntil(() -> global.contains("fontcache_sd") && global.contains("fontcache_apps"));
		assertEquals(font.getAbsolutePath(), global.getString("fontcache_sd", null));

		List<String> items = items(open(fonts, "conf_font_areas"));
		// The scanned font is listed directly after the -SD Card header.
		assertEquals(items.indexOf("-SD Card") + 1, items.indexOf(font.getAbsolutePath()));
		assertEquals("Template Default", items.get(0));
		// Template Default comes first, and the system font comes somewhere after the -System
		// header.
		assertTrue(items.indexOf(SYSTEM_FONT) > items.indexOf("-System"));
	}

	@Test
	public void textSizeStepsByOneWithinItsBounds() {
		int id = home.addWidget(ACWProvider.class);
		SharedPreferences prefs = ConfigHelper.getPrefs(home.app, id);
		// The sizes start at the edges the buttons must respect: 250 for the big text and 8 for
		// the small text.
		prefs.edit().putInt("textsize_big", 250).putInt("textsize_small", 8).commit();
		FontConfigureActivity fonts = openFonts(id).get();

		View big = fonts.findPreference("textsize_big").getView(null, fonts.getListView());
		big.findViewById(R.id.btn_plus).performClick();
		// Plus at 250 leaves the size unchanged, so 250 is the upper bound for the big text.
		assertEquals(250, prefs.getInt("textsize_big", 0));
		big.findViewById(R.id.btn_minus).performClick();
		assertEquals(249, prefs.getInt("textsize_big", 0));
		// The number shown follows the stored size.
		assertEquals("249", ((TextView) big.findViewById(R.id.text_size)).getText().toString());

		View small = fonts.findPreference("textsize_small").getView(null, fonts.getListView());
		small.findViewById(R.id.btn_minus).performClick();
		// Minus at 8 leaves the small size unchanged, so 8 is its lower bound.
		assertEquals(8, prefs.getInt("textsize_small", 0));
		small.findViewById(R.id.btn_plus).performClick();
		assertEquals(9, prefs.getInt("textsize_small", 0));
	}

	private ActivityController<FontConfigureActivity> openFonts(int id) {
		return HomeScreen.open(home.configure(id), "conf_widget_font", FontConfigureActivity.class);
	}

	private static FontPickerActivity open(ActivityController<FontConfigureActivity> fonts, String key) {
		return HomeScreen.open(fonts, key, FontPickerActivity.class).get();
	}

	private static List<String> items(FontPickerActivity picker) {
		ListAdapter adapter = picker.getListAdapter();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The adapter items are the plain strings shown in the list, section headers included.
			items.add((String) adapter.getItem(i));
		}
		return items;
	}

	private static void pick(ActivityController<FontConfigureActivity> fonts, String key, String font) {
		FontPickerActivity picker = open(fonts, key);
		// Clicks the row at the position where the given text appears in the list.
		picker.getListView().performItemClick(null, items(picker).indexOf(font), 0);
		// Picking an item closes the picker.
		assertTrue(picker.isFinishing());
	}
}
