/*
 * Implements a list preference whose summary previews the selected value. The value is parsed by
 * UpdateParser against this preference's shared preferences.
 */
package org.qualevik.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import org.qualevik.acwlib.UpdateParser;
import org.qualevik.utils.Log;

public class ListPreviewPreference extends ListPreference {
	private static final String TAG="ListPreference";

	public ListPreviewPreference(final Context context)
	{
		super(context);
	}

	public ListPreviewPreference(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Makes the summary be read again after a choice, so the preview follows the new value.
		notifyChanged();
	}

	@Override
	public CharSequence getSummary() {
		String result="";
		try {
			final String value=getValue();
			final UpdateParser up=new UpdateParser(getContext(),this.getSharedPreferences(),-1);
			result = up.parse(value);
			// A null or empty parse result shows as "disabled". An exception leaves the summary as
			// the empty string.
			if (result==null||result.equals("")) {result="disabled";}
		}
		catch (final Exception e) {
			Log.d(TAG,"Error updating preview: "+e.toString());
		}
		return result;
	}

	@Override
	public void setSummary(final CharSequence summary)
	{
		// Ignores the given text, because the shown summary always comes from getSummary.
		super.setSummary(" ");
	}

}
