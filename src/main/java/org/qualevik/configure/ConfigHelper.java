/*
 * Central access to per-widget and global SharedPreferences, the default values for a new widget,
 * and saving or restoring one widget's settings as a serialized map in a folder on external
 * storage. loadDefaults and readFromFile both end in loadFromMap, which copies typed values into
 * the preferences in one commit. Defaults fill only missing keys, while a restored file replaces
 * existing ones. Errors while saving or restoring are shown to the user as toasts rather than
 * thrown.
 */
package org.qualevik.configure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.qualevik.acwlib.WidgetHelper;
import org.qualevik.utils.Log;

public class ConfigHelper {
    private static final String TAG = "ConfigHelper";

	public static final String GLOBAL_FONTCACHE_APPS = "fontcache_apps";
    public static final String GLOBAL_FONTCACHE_SD = "fontcache_sd";
	public static final String SETTINGS_SDPATH = "AdvancedClockWidget";
	private static final String DEFAULT_4x1_TEMPLATE = "widget_theme_classic";
	private static final String DEFAULT_2x1_TEMPLATE = "widget_theme_2x1_classic";

	/**
	 * Classes that a settings file may hold: the map and the preference value types.
	 */
	private static final List<String> SETTINGS_CLASSES = Arrays.asList(HashMap.class.getName(),
			HashSet.class.getName(), String.class.getName(), Number.class.getName(), Integer.class.getName(),
			Long.class.getName(), Float.class.getName(), Boolean.class.getName());

	public static final String SETTINGS_PREFIX = "ACW";
	/**
	 * Each widget gets its own file named by the prefix and its id, e.g. widget 12 uses ACW12,
	 * while the global file uses the bare prefix.
	 */
	public static String getSharedPreferencesName(int widgetId) {
		return SETTINGS_PREFIX + widgetId;
	}

	/**
	 * Shared across calls; loadDefaults writes conf_widget_layout into it before each use, so it
	 * holds the layout chosen for the most recent widget.
	 */
	private static final HashMap<String, Object> defaults = new HashMap<String, Object>();
	static {
		defaults.put("color_main", "#AA222222");
		defaults.put("color_main_text", "#FFFFFFFF");
		defaults.put("color_topbar", "#66444444");
		defaults.put("color_topbar_text", "#FFFFFFFF");
		defaults.put("color_clock_h", "#AA000000");
		defaults.put("color_clock_m", "#AA000000");
		defaults.put("color_clock_text", "#AA000000");
		
		defaults.put("textsize_big", 45);
		defaults.put("textsize_small", 12);
		
		defaults.put("conf_font_clock_effect_reflect", false);
		defaults.put("conf_font_clock_effect_shadow", false);

		defaults.put("check_clock_upampm", false);
	}

	public static SharedPreferences getPrefs(Context context, int widgetId) {
		return context.getSharedPreferences(getSharedPreferencesName(widgetId), Context.MODE_PRIVATE);
	}
	
	public static SharedPreferences getGlobalPrefs(Context context) {
		return context.getSharedPreferences(ConfigHelper.SETTINGS_PREFIX, Context.MODE_PRIVATE);
	}

	public static void loadDefaults(Context context, int widgetId,
			boolean overwrite) {

		// A width of 2 picks the 2x1 template; any other width, e.g. 3 or 4, gets the 4x1 one.
		int width = WidgetHelper.getWidgetWidth(context, widgetId);

		if (width == 2) {
			defaults.put("conf_widget_layout", DEFAULT_2x1_TEMPLATE);
		} else {
			defaults.put("conf_widget_layout", DEFAULT_4x1_TEMPLATE);
		}
		// With overwrite false, only keys the widget lacks are filled, so an existing textsize_big
		// of 30 stays while a missing one becomes 45.
		loadFromMap(ConfigHelper.getPrefs(context, widgetId), defaults,
				overwrite);
	}

	public static void storeToFile(Context context, SharedPreferences prefs,
			String filename) {
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard, SETTINGS_SDPATH);

		// Saving stops with a toast when external storage is not writable.
		if (!sdCard.canWrite()) {
			message(context, "SDCard not writable.");
			return;
		} else {
			if (!dir.exists()) {
				try {
					dir.mkdirs();
				} catch (Exception e) {
					message(context, e.getLocalizedMessage());
					return;
				}
			}
		}

		File saveFile = new File(dir, filename);
		FileOutputStream fOut = null;
		ObjectOutputStream outputStream = null;

		try {
			fOut = new FileOutputStream(saveFile);
			outputStream = new ObjectOutputStream(fOut);

			/* Write the map of preferences */
			Map<String, ?> map = prefs.getAll();
			// The whole map from getAll is written as one object, which readFromFile reads back
			// with a single readObject call.
			outputStream.writeObject(map);
			outputStream.flush();
			message(context, "Saved: " + saveFile.getName());
		} catch (IOException e) {
			Log.v(TAG, "Could not write file " + e.getMessage());
			message(context, "Could not write file: " + e.getMessage());
		} finally {
			if (outputStream != null) {
				try {
					// Don't forget to close the OutputStream
					outputStream.flush();
					// Closing the object stream also closes the file stream under it.
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void readFromFile(Context context, SharedPreferences prefs,
			String filename) {
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard, SETTINGS_SDPATH);

		FileInputStream fIn = null;
		try {
			fIn = new FileInputStream(new File(dir, filename));
			ObjectInputStream ois = new ObjectInputStream(fIn) {
				// Only the map of preference values that storeToFile writes is read back.
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Any class outside SETTINGS_CLASSES stops the read with
					// InvalidClassException, which the IOException handler below turns into a
					// toast. Number is listed because the stream also describes the superclass of
					// Integer, Long and Float.
					if (!SETTINGS_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "not a preference value");
					}
					return super.resolveClass(desc);
				}
			};

			@SuppressWarnings("unchecked")
			Map<String, ?> map = (Map<String, ?>) ois.readObject();
			// Restored values replace current ones; keys absent from the file keep their current
			// values.
			loadFromMap(prefs, map, true);
			message(context, "Settings Loaded");
		} catch (FileNotFoundException e) {
			message(context, e.getLocalizedMessage());
		} catch (StreamCorruptedException e) {
			message(context, e.getLocalizedMessage());
		} catch (IOException e) {
			message(context, e.getLocalizedMessage());
		} catch (ClassNotFoundException e) {
			message(context, e.getLocalizedMessage());
		} finally {
			if (fIn != null) {
				try {
					fIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private static void message(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	private static void loadFromMap(SharedPreferences prefs,
			Map<String, ?> map, boolean overwrite) {
		SharedPreferences.Editor editor = prefs.edit();
		// Only String, Integer, Boolean, Float and Long values are copied; any other value type,
		// such as a set, is skipped without a message.
		for (String key : map.keySet()) {
			if (!prefs.contains(key) || overwrite) {
				if (map.get(key) instanceof String) {
					editor.putString(key, (String) map.get(key));
				} else if (map.get(key) instanceof Integer) {
					editor.putInt(key, (Integer) map.get(key));
				} else if (map.get(key) instanceof Boolean) {
					editor.putBoolean(key, (Boolean) map.get(key));
				} else if (map.get(key) instanceof Float) {
					editor.putFloat(key, (Float) map.get(key));
				} else if (map.get(key) instanceof Long) {
					editor.putLong(key, (Long) map.get(key));
				}
			}
		}
		// All puts are applied in a single synchronous commit after the loop.
		editor.commit();
	}

}
