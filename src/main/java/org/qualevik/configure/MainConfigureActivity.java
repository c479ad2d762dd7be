/*
 * Main configuration screen for a widget, reached either as the widget's configure step or from
 * the notification posted by NotificationService. onCreate fills missing defaults, loads the
 * preference XML and links the sub-screens. It adds Save and Cancel buttons only for the first
 * kind of launch. Area summaries are recomputed from the chosen template and the parsed area text
 * on creation, on resume and on each preference change.
 */
package org.qualevik.configure;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import org.qualevik.acwlib.R;
import org.qualevik.acwlib.UpdateParser;
import org.qualevik.preference.CustomAreaActivity;
import org.qualevik.preference.LocationPickerPreference;
import org.qualevik.preference.TemplatePickerActivity;
import org.qualevik.utils.Log;

public class MainConfigureActivity extends BaseWidgetConfigureActivity {

	private UpdateParser parser;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {        
        super.onCreate(icicle);
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears the configure notification, since this screen is now open.
		notificationManager.cancelAll();
		
	    // Defaults are filled before the XML is loaded so the preference widgets show stored
	    // values; existing settings are kept.
	    ConfigHelper.loadDefaults(this, widgetId, false);
	    
	    addPreferencesFromResource(R.xml.preferences);
	    
	    // Set RESULT_CANCELED if user backs out
        setResult(RESULT_CANCELED, getIntent());
        
        parser = new UpdateParser(this, getPreferenceManager().getSharedPreferences(), widgetId);
        
		addConfigurationActivity("conf_widget_color", ColorConfigureActivity.class);
        addConfigurationActivity("conf_widget_font", FontConfigureActivity.class);
        addConfigurationActivity("conf_widget_layout", TemplatePickerActivity.class);
        addConfigurationActivity("area01", CustomAreaActivity.class);
        addConfigurationActivity("area02", CustomAreaActivity.class);
        addConfigurationActivity("area03", CustomAreaActivity.class);
        addConfigurationActivity("area04", CustomAreaActivity.class);
        addConfigurationActivity("area05", CustomAreaActivity.class);

        LocationPickerPreference locationPicker = (LocationPickerPreference)findPreference("location_woeid");
    	locationPicker.widgetId = widgetId;

    	// Add buttons only if the intent carries no data uri (not when relaunched from the notification)
    	if (getIntent().getDataString()==null) {
	        // inflate the OK-button
	        LinearLayout conf = (LinearLayout) findViewById(R.id.configuration_main);
	        getLayoutInflater().inflate(R.layout.configuration_buttons, conf);
	    	findViewById(R.id.configuration_save).setOnClickListener(onClickListener);
	    	findViewById(R.id.configuration_cancel).setOnClickListener(onClickListener);
    	}

        // The pro package keeps the action and save/restore entries and drops the upgrade dialog;
        // any other package drops those entries instead.
        if (getPackageName().equals("org.qualevik.acw.pro")) {
        	((PreferenceCategory)findPreference("category_advanced")).removePreference(findPreference("dialog_gopro"));
        } else {
        	((PreferenceScreen)findPreference("category_clock")).removePreference(findPreference("action_left"));
        	((PreferenceScreen)findPreference("category_clock")).removePreference(findPreference("action_right"));
        	((PreferenceCategory)findPreference("category_advanced")).removePreference(findPreference("conf_save"));
        	((PreferenceCategory)findPreference("category_advanced")).removePreference(findPreference("conf_restore"));
        }
        
        updateAllAreas();
    }
    
    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
    	    Log.v(TAG, v.toString());
    		// Save returns RESULT_OK with the widget id and refreshes the widget; Cancel finishes
    		// with the RESULT_CANCELED set in onCreate.
    		if (v.equals(findViewById(R.id.configuration_save))) {
    			Intent result = new Intent();
    	        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    			setResult(RESULT_OK, result);
    			updateReal(MainConfigureActivity.this, widgetId);
    			finish();
    		} else if (v.equals(findViewById(R.id.configuration_cancel))) {
    			finish();
    		}
        	
        }
    };
    
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		super.onSharedPreferenceChanged(prefs, key);
		updateAllAreas();
	}
	
	protected void onResume() {
		super.onResume();
		updateAllAreas();
	}

	/**
	 * Each area gets its default text written the first time it is missing; area 5 defaults to
	 * empty and so shows as disabled.
	 */
	private void updateAllAreas() {
		updateArea("area01", "#MLOCALITY# #DATEFULL#, #MWCONDITIONS# (#MWTEMP#)");
		updateArea("area02", "#OPERATOR#");
		updateArea("area03", "Battery #BATTLEVEL# #BATTLEFT#");
		updateArea("area04", "Memory Free #FREEMEM#");
		updateArea("area05", "");
	}
	
	private void updateArea(String key, String defValue) {
		PreferenceScreen pf = (PreferenceScreen)findPreference(key);
		// The key's digits select the template flag: area03 gives substring 03, i.e. 3, so
		// areas[2] must be 1 for the entry to be enabled.
		pf.setEnabled(TemplatePickerActivity.getTemplateProps(getPreferenceManager().getSharedPreferences()
				.getString("conf_widget_layout", "")).areas[Integer.parseInt(key.substring(4)) - 1] == 1);
		String area = getPreferenceManager().getSharedPreferences().getString(key, null);
		
		// Writing the default while the change listener is registered triggers another
		// updateAllAreas, which then finds the value present and writes nothing.
		if (area==null) {
			area = defValue;
			SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
			editor.putString(key, defValue);
			editor.commit();
		}
		
		// Template support takes precedence over content: an unsupported area reads "not
		// available" even if text is set.
		if (!pf.isEnabled()) {
			pf.setSummary("not available on this template");
		} else if (area.equals("")) {
			pf.setSummary("disabled");
		} else {
			pf.setSummary(parser.parse(area));
		}
	}
}
