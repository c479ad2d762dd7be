package org.qualevik.configure;

import android.os.Bundle;

import org.qualevik.acwlib.R;

public class ColorConfigureActivity extends BaseWidgetConfigureActivity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.preferences_color);
	}


}
