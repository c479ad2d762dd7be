/*
 * Font settings screen for one widget: it loads the font preferences and makes both font entries
 * open the font picker, passing along which of the two keys is being edited.
 */
package org.qualevik.configure;

import android.os.Bundle;

import org.qualevik.acwlib.R;
import org.qualevik.preference.FontPickerActivity;

public class FontConfigureActivity extends BaseWidgetConfigureActivity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.preferences_font);
        addConfigurationActivity("conf_font_clock", FontPickerActivity.class);
        addConfigurationActivity("conf_font_areas", FontPickerActivity.class);
	}


}
