/*
 * A settings entry with no value of its own: tapping it writes the current SharedPreferences to
 * the file "ACWPrefs.acw" through ConfigHelper.storeToFile. The constructors and view hooks only
 * pass through to Preference, and the default-value hooks give and restore nothing.
 */
package org.qualevik.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.qualevik.configure.ConfigHelper;
import org.qualevik.utils.Log;

public class SettingsSavePreference extends Preference {

    private final String TAG = "SaveSettings";
    public SettingsSavePreference(Context context) {
        super(context);
    }

    public SettingsSavePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsSavePreference(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    public void	onClick() {
        // backup current preferences
        Log.v(TAG, "Saving settings");

        // The file name has to match the one SettingsLoadPreference reads, so a later load picks
        // up this backup.
        ConfigHelper.storeToFile(getContext(), getSharedPreferences(), "ACWPrefs.acw");
        return;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // No default is read from XML, and onSetInitialValue is empty, so nothing is stored under
        // this entry's own key.
        return null;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue,
                                 Object defaultValue) {
    }
}
