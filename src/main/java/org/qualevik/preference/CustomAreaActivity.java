/*
 * Edits the pattern stored under one preference key of one widget's settings; the widget id and
 * the key both come from the launching intent. onCreate checks both extras and builds an
 * UpdateParser over that widget's preferences. The same parser drives the live preview and the
 * token table. onPause writes the edited text back with commit.
 */
package org.qualevik.preference;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import org.qualevik.acwlib.R;
import org.qualevik.acwlib.UpdateParser;
import org.qualevik.configure.BaseWidgetConfigureActivity;
import org.qualevik.configure.ConfigHelper;
import org.qualevik.utils.Log;

/**
 * Editor for the text pattern of one widget area. The pattern is previewed as UpdateParser renders
 * it while typing, a table lists the tokens with what each gives now, and the pattern is stored
 * when the screen is left.
 */
public class CustomAreaActivity extends Activity implements TextWatcher {
	private static final String TAG = "CustomArea";
	/**
	 * Rows are added in this order: every date token, then every phone token, then every weather
	 * token, each array in its resource order.
	 */
	private static final int[] TOKEN_ARRAYS = { R.array.customareatext_date_values,
			R.array.customareatext_phone_values, R.array.customareatext_weather_values };
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private String prefName;
	private SharedPreferences prefs;
	private UpdateParser parser;
	private EditText editor;
	private TextView demo;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			prefName = extras.getString(BaseWidgetConfigureActivity.EXTRA_PREFERENCE_NAME);
		}
		// Without an extras bundle, widgetId stays invalid and prefName stays null, so the screen
		// closes before any view or preference is touched.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || prefName == null) {
			Log.d(TAG, "invalid appwidgetId");
			finish();
			return;
		}

		setContentView(R.layout.preference_customareatext);
		prefs = ConfigHelper.getPrefs(this, widgetId);
		parser = new UpdateParser(this, prefs, widgetId);
		demo = (TextView) findViewById(R.id.customareatext_demo);
		editor = (EditText) findViewById(R.id.customareatext_editor);
		// The listener is added before setText, so loading the stored pattern already fires
		// afterTextChanged and fills the preview. For that reason demo and parser must be assigned
		// first. An unset key loads as an empty pattern.
		editor.addTextChangedListener(this);
		editor.setText(prefs.getString(prefName, ""));

		final TableLayout table = (TableLayout) findViewById(R.id.customareatext_infotable);
		for (final int array : TOKEN_ARRAYS) {
			for (final String token : getResources().getStringArray(array)) {
				final View row = getLayoutInflater().inflate(R.layout.preference_customareatext_inforow, table, false);
				((TextView) row.findViewById(R.id.customareatext_inforaw_sx)).setText(token);
				((TextView) row.findViewById(R.id.customareatext_inforaw_dx)).setText(parser.parse(token));
				table.addView(row);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// editor stays null when onCreate finished early, and prefs is then null too, so this
		// check keeps an invalid launch from writing anything.
		if (editor != null) {
			prefs.edit().putString(prefName, editor.getText().toString()).commit();
		}
	}

	public void afterTextChanged(final Editable s) {
		demo.setText(parser.parse(s.toString()));
	}

	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}
}
