/*
 * Shared base for the per-widget preference screens. It reads the widget id from the launching
 * intent, points the preference manager at that widget's own preferences file, and keeps a live
 * preview of the widget drawn from those preferences. The preview is redrawn through updateSample
 * and renderSample on resume and on every preference change while resumed. On pause, the real
 * widget is asked to refresh through UpdateService. Subclasses call super.onCreate before adding
 * their preference XML, and use addConfigurationActivity to open further screens for the same
 * widget.
 */
package org.qualevik.configure;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.qualevik.acwlib.R;
import org.qualevik.acwlib.UpdateService;
import org.qualevik.preference.FontPickerActivity;
import org.qualevik.preference.TemplatePickerActivity;
import org.qualevik.preference.TemplateProps;
import org.qualevik.utils.Log;
import org.qualevik.utils.TextRender;

public class BaseWidgetConfigureActivity  extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    static final String TAG = "Conf";
    public static final String EXTRA_PREFERENCE_NAME = "org.qualevik.acw.config.EXTRA_PREFERENCE_NAME";
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id, in which case the
     * activity finishes itself in onCreate.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.configuration);

        // The version suffix is cosmetic, so any failure while looking up package info leaves the
        // plain title.
        try {
            String currRelease = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
            setTitle(getTitle() + " (v" + currRelease + ")");
        } catch (Exception e) {
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // finish() only schedules the close, so the rest of onCreate still runs for an invalid id.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.d(TAG, "invalid appwidgetId");
            finish();
        }
        
        // All preferences of a widget share the same sharedpreferences-file
        getPreferenceManager().setSharedPreferencesName(
            	ConfigHelper.getSharedPreferencesName(widgetId));
    }

	@Override
	public void addPreferencesFromResource(int preferencesResId) {
		super.addPreferencesFromResource(preferencesResId);
	}
	
	/**
	 * Any key change redraws the whole preview; the listener is registered only between onResume
	 * and onPause.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		updateSample(this, widgetId);
	}
	
	public void onBackPressed() {
		// This triggers on classic back-button
		Log.v(TAG, "onBackPressed()");
		super.onBackPressed();
	}
	
	protected void onResume() {
		Log.v(TAG, "resumed, updating default summaries and adding sharedprefs listener");
		super.onResume();
		// update the preview
		updateSample(this, widgetId);
		// update the preview screen when prefs changes
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	protected void onPause() {
		Log.v(TAG, "paused, removing listener");
		// The edited settings are pushed to the real widget on every pause, including when a
		// sub-screen opened by addConfigurationActivity covers this one.
		updateReal(this, widgetId);
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	/**
	 * Forces an update of widgetId
	 * @param context
	 * @param widgetId
	 */
	protected static void updateReal(Context context, int widgetId) {
		// Invalid ids are ignored; otherwise the id is queued with UpdateService before the
		// service is started.
		if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			Log.v(TAG, "forcing update of widget "+widgetId);
			UpdateService.requestUpdate(new int[] { widgetId });
			context.startService(new Intent(context, UpdateService.class));
		}
	}
	
	protected void addConfigurationActivity(final String preferenceName, final Class<?> activity) {
        // The key must name a PreferenceScreen in the loaded XML: the cast fails for any other
        // preference type, and an unknown key gives null, which fails at
        // setOnPreferenceClickListener.
        final PreferenceScreen pScreen = (PreferenceScreen)
                findPreference(preferenceName);
        
        // Open the given activity for this widget when the preference is clicked
        pScreen.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {    	        
    	        Intent i = new Intent(BaseWidgetConfigureActivity.this, activity);
    	        i.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
    		    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    		    // The launched screen gets both the widget id and the key it was opened for, so
    		    // one activity class can serve several keys, as FontConfigureActivity does for the
    		    // clock and area fonts.
    		    i.putExtra(EXTRA_PREFERENCE_NAME, preferenceName);
    		    // Create an uri as a way to differentiate these replies
        		Uri data = Uri.withAppendedPath(Uri.parse("ACW://widget/id/"),
                       String.valueOf(widgetId));
        		i.setData(data);
    		    startActivity(i);
                // Returning false lets the preference framework go on with its own click handling
                // after the activity is started.
                return false;
            }
        });
	}
	
    /**
     * Takes the preferenceactivity and a widgetid, and renders a preview of the widget
     * @param activity
     * @param widgetId
     */
    private static void updateSample(PreferenceActivity activity, int widgetId)
    {
    	// Reads the same per-widget file the preference manager was pointed at in onCreate.
    	SharedPreferences sharedPref = ConfigHelper.getPrefs(activity, widgetId);
    	LinearLayout sample = (LinearLayout) activity
				.findViewById(R.id.conf_widget_sample);

		String newLayoutName = sharedPref.getString("conf_widget_layout", "");
		TemplateProps tp = TemplatePickerActivity.getTemplateProps(newLayoutName);
		
		// The container's tag remembers which template is inflated, so the layout is rebuilt only
		// when the template name changes. On the first call the tag is null, so the template is
		// inflated then.
		if (!newLayoutName.equals(sample.getTag())) {
			sample.setTag(newLayoutName);
			sample.removeAllViews();
			int layout = TemplatePickerActivity.getTemplateProps(newLayoutName).id;
			LinearLayout v = (LinearLayout) activity.getLayoutInflater()
					.inflate(layout, null);
			v.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			sample.addView(v);
		}

		// A missing or empty font choice falls back to the template's own clock or text font.
		Typeface fontBig = tp.clockFont;
		String confFontBig = sharedPref.getString("conf_font_clock", null);
		if (confFontBig != null && !confFontBig.equals("")) {
			fontBig = FontPickerActivity.getFont(confFontBig);
		}

		Typeface fontSmall = tp.textFont;
		
		String confFontSmall = sharedPref.getString("conf_font_areas", null);
		if (confFontSmall != null && !confFontSmall.equals("")) {
			fontSmall = FontPickerActivity.getFont(confFontSmall);
		}

    	// The black fallbacks apply only when a key is absent; MainConfigureActivity fills these
    	// keys from ConfigHelper.loadDefaults before this screen is shown. Color.parseColor throws
    	// on a malformed string.
    	int colorMain = Color.parseColor(sharedPref.getString("color_main", "#000000"));
    	int colorTopBar = Color.parseColor(sharedPref.getString("color_topbar", "#000000"));
    	int colorMainText = Color.parseColor(sharedPref.getString("color_main_text", "#000000"));
    	int colorTopBarText = Color.parseColor(sharedPref.getString("color_topbar_text", "#000000"));
    	// Unless check_color_clock is set, hours, minutes and the am/pm text all take the main
    	// text colour. For example, a main text colour of #FFFFFFFF gives white digits even if
    	// color_clock_h holds another value.
    	int colorClockH = colorMainText;
    	int colorClockM = colorMainText;
    	int colorClockText = colorMainText;
    	if (sharedPref.getBoolean("check_color_clock", false)) {
        	colorClockH = Color.parseColor(sharedPref.getString("color_clock_h", "#000000"));
        	colorClockM = Color.parseColor(sharedPref.getString("color_clock_m", "#000000"));
        	colorClockText= Color.parseColor(sharedPref.getString("color_clock_text", "#000000"));
    	}
    	
		int sizeBig = sharedPref.getInt("textsize_big", 30);
		int sizeSmall = sharedPref.getInt("textsize_small", 9);
		boolean textBigReflect = sharedPref.getBoolean("conf_font_clock_effect_reflect", false);
		boolean textBigShadow = sharedPref.getBoolean("conf_font_clock_effect_shadow", false);
    	
	    String timeSep = sharedPref.getBoolean("check_usecolon", false) ? ":" : ".";
	    
    	renderSample(activity, sample, timeSep, sizeBig, sizeSmall, colorClockH, colorClockM, colorClockText, colorTopBarText, colorMainText, colorTopBar, colorMain, fontSmall, fontBig, textBigReflect, textBigShadow);
    }
	    
	/**
	 * Fills a template with placeholder text so the preview looks like the widget: hours and
	 * minutes show 00, the clock text shows am, and the areas show their names. Clock views use
	 * the big font and its effects, and areas use the small font. Area 1 takes the top bar text
	 * colour, and areas 2 to 5 the main text colour. Every id used here must exist in the inflated
	 * template, since each lookup is dereferenced directly.
	 */
	public static void renderSample(Context context, ViewGroup vg, String timeSep, 
			int sizeBig, int sizeSmall,
			int colorClockH, int colorClockM, int colorClockText,
			int colorTopBarText, int colorMainText,
			int colorTopBar, int colorMain,
			Typeface fontSmall, Typeface fontBig,
			boolean textBigReflect, boolean textBigShadow
		) {
		TextRender.renderView(vg, context, "00", R.id.widget_time_h, colorClockH, sizeBig, fontBig, sizeBig, "0", 0, textBigReflect, textBigShadow);
		TextRender.renderView(vg, context, "00", R.id.widget_time_m, colorClockM, sizeBig, fontBig, sizeBig, "0", 0, textBigReflect, textBigShadow);
		TextRender.renderView(vg, context, "am", R.id.widget_time_text, colorClockText, sizeSmall, fontBig, sizeBig, "0", 0, textBigReflect, textBigShadow);
		TextRender.renderView(vg, context, timeSep, R.id.widget_time_sep, colorClockText, sizeBig, fontBig, sizeBig, "0", 0, textBigReflect, textBigShadow);
		
		TextRender.renderView(vg, context, "Area 1", R.id.widget_area_01, colorTopBarText, sizeSmall, fontSmall);
		TextRender.renderView(vg, context, "Area 2", R.id.widget_area_02, colorMainText, sizeSmall, fontSmall);
		TextRender.renderView(vg, context, "Area 3", R.id.widget_area_03, colorMainText, sizeSmall, fontSmall);
		TextRender.renderView(vg, context, "Area 4", R.id.widget_area_04, colorMainText, sizeSmall, fontSmall);
		TextRender.renderView(vg, context, "Area 5", R.id.widget_area_05, colorMainText, sizeSmall, fontSmall);

		// The two secondary backgrounds take the top bar colour, and the two main backgrounds the
		// main colour.
		vg.findViewById(R.id.widget_secondary_bg01).setBackgroundColor(colorTopBar);
		vg.findViewById(R.id.widget_secondary_bg02).setBackgroundColor(colorTopBar);
		vg.findViewById(R.id.widget_main_bg01).setBackgroundColor(colorMain);
		vg.findViewById(R.id.widget_main_bg02).setBackgroundColor(colorMain);
	}
}
