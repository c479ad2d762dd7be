/*
 * A settings entry with no value of its own: tapping it reads saved settings from the file
 * "ACWPrefs.acw" back into this preference's SharedPreferences through ConfigHelper.readFromFile.
 * The constructors and view hooks only pass through to Preference, and the default-value hooks
 * give and restore nothing.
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

public class SettingsLoadPreference extends Preference {

    private final String TAG = "LoadSettings";
    public SettingsLoadPreference(Context context) {
        super(context);
    }

    public SettingsLoadPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsLoadPreference(Context context, AttributeSet attrs,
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
        // restore preferences from file
        Log.v(TAG, "Loading Settings");

        // The file name has to match the one SettingsSavePreference writes, or a load cannot pick
        // up what a save produced.
        ConfigHelper.readFromFile(getContext(), getSharedPreferences(), "ACWPrefs.acw");
        return;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // With no default and an empty onSetInitialValue, this entry never persists anything under
        // its own key; it exists only to react to clicks.
        return null;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue,
                                 Object defaultValue) {
    }
}
