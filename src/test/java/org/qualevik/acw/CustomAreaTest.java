/*
 * Tests CustomAreaActivity opened from the area05 preference: its token table, its live preview,
 * saving when the screen is left, and the updated summary on the main screen. It also checks that
 * the editor closes early without a widget id.
 */
package org.qualevik.acw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qualevik.acwlib.ACWProvider;
import org.qualevik.configure.ConfigHelper;
import org.qualevik.configure.MainConfigureActivity;
import org.qualevik.preference.CustomAreaActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomAreaTest {
	private final HomeScreen home = new HomeScreen();

	@Test
	public void typedTextIsPreviewedAndStoredForTheArea() {
		int id = home.addWidget(ACWProvider.class);
		ActivityController<MainConfigureActivity> main = home.configure(id);
		ActivityController<CustomAreaActivity> area = HomeScreen.open(main, "area05", CustomAreaActivity.class);

		TableLayout table = (TableLayout) area.get().findViewById(R.id.customareatext_infotable);
		// The fourth row of the table holds the battery level token; it reads ??% because no
		// battery broadcast has been sent.
		TableRow row = (TableRow) table.getChildAt(3);
		assertEquals("#BATTLEVEL#", ((TextView) row.findViewById(R.id.customareatext_inforaw_sx)).getText().toString());
		assertEquals("??%", ((TextView) row.findViewById(R.id.customareatext_inforaw_dx)).getText().toString());

		EditText editor = (EditText) area.get().findViewById(R.id.customareatext_editor);
		assertEquals("", editor.getText().toString());
		editor.setText("Battery ## #BATTLEVEL#");
		// A doubled # in the pattern shows as a single #, and #BATTLEVEL# is replaced by its
		// current value.
		assertEquals("Battery # ??%", ((TextView) area.get().findViewById(R.id.customareatext_demo)).getText().toString());

		// Pausing the editor stores the raw pattern, not the rendered text, under the area's key.
		area.pause().stop().destroy();
		assertEquals("Battery ## #BATTLEVEL#", ConfigHelper.getPrefs(home.app, id).getString("area05", null));
		// Resuming the main screen refreshes the area summary from the stored pattern.
		main.resume();
		assertEquals("Battery # ??%", main.get().findPreference("area05").getSummary());
	}

	@Test
	public void withoutAWidgetIdTheEditorCloses() {
		// buildActivity without an intent gives no extras, so onCreate finishes at once.
		assertTrue(Robolectric.buildActivity(CustomAreaActivity.class).create().get().isFinishing());
	}
}
