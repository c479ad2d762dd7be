/*
 * Lets the user pick a font for one widget setting and stores the choice in that widget's
 * preferences. onCreate joins built-in face names, system font paths and two cached path lists
 * from FontScanPreference into one flat array. Section headers in that array are marked by a
 * leading "-". The adapter draws headers as category rows and every other entry as a two-line
 * sample in its own typeface, obtained through getFont. Tapping an entry stores it under the
 * preference name passed in the intent, or removes that key for the "Template Default" entry, and
 * then closes the activity.
 */
package org.qualevik.preference;

import android.app.Activity;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import org.qualevik.acwlib.R;
import org.qualevik.configure.BaseWidgetConfigureActivity;
import org.qualevik.configure.ConfigHelper;
import org.qualevik.utils.Log;

public class FontPickerActivity extends ListActivity {
	/**
	 * Static, so it keeps the previous value when an intent arrives without extras.
	 */
	private static int widgetId;
	private static final String FNT_NULL = "Template Default";
	private static final String FNT_DEFAULT = "Normal";
	private static final String TAG = "FontPicker";
	private static final HashMap<String, Typeface> fontMap = new HashMap<String, Typeface>();
	private String targetPref;

	public class FontPickerAdapter extends ArrayAdapter<String> {
		private final Activity context;

		public FontPickerAdapter(final Activity context, final String[] fonts) {
			super(context, R.layout.template_picker_item, fonts);
			this.context = context;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View view;
			final String item = this.getItem(position);

			final LayoutInflater inflater = context.getLayoutInflater();
			// Entries starting with "-" are the section headers added in onCreate. The dash is
			// dropped from the shown title.
			if (item.startsWith("-"))
			{
				view = inflater.inflate(android.R.layout.preference_category,	null, true);
				final TextView title = (TextView) view.findViewById(android.R.id.title);
				title.setText(item.substring(1));
				view.setOnClickListener(null);
			}
			else {
				view = inflater.inflate(android.R.layout.simple_list_item_2,	null);
	            final String[] splits=item.split(File.separatorChar+"");
	            // Shows only the last path segment before the ".ttf" split. Built-in names contain
	            // no separator and are shown as they are.
	            String fontTitle=splits[splits.length-1].split(".ttf")[0];

				final TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setText(fontTitle);
				// The same stored string later read back from preferences can be passed to
				// getFont, so the sample shows what the setting will look like.
				tv.setTypeface(getFont(item));

				final TextView tv2 = (TextView) view.findViewById(android.R.id.text2);
				tv2.setText("Es 12:30 pm Cloudy 12c");
				tv2.setTypeface(getFont(item));
			}
			return view;
		}
	}

	static {
		fontMap.put("Serif",Typeface.SERIF);
		fontMap.put("Monospace",Typeface.MONOSPACE);
		fontMap.put("NormalBold",Typeface.DEFAULT_BOLD);
		fontMap.put("Normal",Typeface.DEFAULT);
	}

	/**
	 * Resolves a stored font name. Built-in keys map to fixed system faces, and anything else is
	 * tried as a font file path. A failed or null load falls back to the face stored under
	 * "Normal", which is Typeface.DEFAULT.
	 */
	public static Typeface getFont(final String fontName)
	{
		Typeface result;
		if (fontMap.containsKey(fontName)) {
			result=fontMap.get(fontName);
		}
		else {
			try
			{
				result=Typeface.createFromFile(fontName);
				if (result!=null) return result;
			}
			catch (final Exception e)
			{}
			result=fontMap.get(FNT_DEFAULT);
		}
		return result;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
			AppWidgetManager.INVALID_APPWIDGET_ID);
			targetPref =  extras.getString(BaseWidgetConfigureActivity.EXTRA_PREFERENCE_NAME);
		}

		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Log.d(TAG, "invalid appwidgetId");
	        finish();
		}

		if (targetPref==null) {
			Log.d(TAG, "invalid prefName");
	        finish();
		}
		String[] systemFonts = FontScanPreference.getSystemFonts();
		String[] appFonts = FontScanPreference.getCachedFonts(FontPickerActivity.this,ConfigHelper.GLOBAL_FONTCACHE_APPS);
		String[] sdFonts = FontScanPreference.getCachedFonts(FontPickerActivity.this,ConfigHelper.GLOBAL_FONTCACHE_SD);
		// The five extra slots hold the "Template Default" entry plus four section headers. With 4
		// built-ins, 3 system fonts, 0 SD fonts and 1 installed font this gives 13 slots, and the
		// loops below fill exactly that many.
		String[] fontsArray = new String[systemFonts.length+sdFonts.length+appFonts.length+fontMap.size()+5];

		int counter=0;
		fontsArray[counter++]=FNT_NULL;
		fontsArray[counter++]="-Builtins";
		for (final String font:fontMap.keySet()) {
			fontsArray[counter++]=font;
		}

		fontsArray[counter++]="-System";
		for (final String font:systemFonts) {
			fontsArray[counter++]=font;
		}

		fontsArray[counter++]="-SD Card";
		for (final String font:sdFonts) {
			fontsArray[counter++]=font;
		}

		fontsArray[counter++]="-Installed";
		for (final String font:appFonts) {
			fontsArray[counter++]=font;
		}


		setListAdapter(new FontPickerAdapter(this, fontsArray));
		Log.v(TAG,"Picker Started, id: "+widgetId);
	}

	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		super.onListItemClick(l, v, position, id);

		final SharedPreferences prefs=ConfigHelper.getPrefs(this, widgetId);
		final SharedPreferences.Editor editor = prefs.edit();

		final String item = (String) getListAdapter().getItem(position);
		// Choosing "Template Default" clears the setting instead of storing the label text.
		if (item.equals(FNT_NULL))
		{
			editor.remove(targetPref);
		}
		else
		{
			 editor.putString(targetPref,item);
		}
		editor.commit();
        finish();
	}

	@Override
	protected void onPause()
	{
		// The picker is closed whenever it loses the foreground.
		super.onPause();
		finish();
	}
}
