/*
 * Builds and pushes the RemoteViews of one home-screen widget from that widget's stored
 * preferences. getInstance caches one helper per widget id. update reads the template, colours and
 * fonts, wires the tap intents, and fills five text areas through UpdateParser and TextRender. It
 * then draws the clock or date with updateClock and hands the finished views to AppWidgetManager.
 * getWidgetWidth maps the provider class name to a width in cells, which update only logs.
 */
package org.qualevik.acwlib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.qualevik.acwlib.service.NotificationService;
import org.qualevik.configure.ConfigHelper;
import org.qualevik.configure.MainConfigureActivity;
import org.qualevik.preference.FontPickerActivity;
import org.qualevik.preference.TemplatePickerActivity;
import org.qualevik.preference.TemplateProps;
import org.qualevik.utils.Log;
import org.qualevik.utils.Misc;
import org.qualevik.utils.TextRender;

public class WidgetHelper {
  public static final String URI_SCHEME = "ACW";
  public static final String WIDGET_H4X1 = "ACWProvider";
  public static final String WIDGET_H2X1 = "WidgetProvider2x1";
  public static final String CLOCK_24H = "H24";
  public static final String CLOCK_DISABLED = "DIS";
  public static final String CLOCK_AMPM = "H12";
  public static final String CLOCK_LONG_DATE = "MDL";
  public static final String CLOCK_SHORT_DATE = "MDS";
  private static final String TAG = "WidgetHelper";

  private int widgetId;
  private Context context;
  /**
   * Maps each widget id to one helper. The Context given on the first request for an id is kept,
   * and later requests with another Context reuse the stored helper.
   */
  private static HashMap<Integer, WidgetHelper> instanceMap = new HashMap<Integer, WidgetHelper>();

  public WidgetHelper(Context context, int widgetId) {
    this.widgetId = widgetId;
    this.context = context;
  }

  /**
   * Creates the helper on the first request for widgetId and returns the same object afterwards.
   */
  public static WidgetHelper getInstance(Context context, int widgetId) {
    if (!instanceMap.containsKey(widgetId)) {
      instanceMap.put(widgetId, new WidgetHelper(context, widgetId));
    }

    return instanceMap.get(widgetId);
  }

  public static int getWidgetWidth(Context context, int widgetId) {
    int retval = 4; // defaults to 4x1

    try {
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
      // getAppWidgetInfo returns null for an unknown id; the exception that follows is caught
      // below and the default width stays.
      String appWidgetName = appWidgetManager.getAppWidgetInfo(widgetId).provider.getClassName();
      // Strips the package, e.g. "org.qualevik.acwlib.WidgetProvider2x1" becomes
      // "WidgetProvider2x1".
      appWidgetName = appWidgetName.substring(appWidgetName.lastIndexOf('.') + 1);
      // Any other simple name, such as WidgetProvider5x1, keeps the default of 4.
      if (appWidgetName.equals(WidgetHelper.WIDGET_H2X1)) {
        retval = 2;
      } else if (appWidgetName.equals(WidgetHelper.WIDGET_H4X1)) {
        retval = 4;
      }
    } catch (Exception e) {
      Log.v(TAG, "Unable to fetch provider name");
    }
    return retval;
  }

  public void update() {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Notifications are cleared before any check, so they are cancelled even when the update is
    // skipped below.
    manager.cancelAll();
    // Only a Context that is the application instance goes on to render; any other Context stops
    // here.
    if (!(this.context instanceof ACWApplication)) {
      return;
    }

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      Log.d(TAG, "invalid appWidgetId passed to update");
      return;
    }
    SharedPreferences prefs = ConfigHelper.getPrefs(context, widgetId);
    String template = prefs.getString("conf_widget_layout", null);
    if (template == null) {
      // not set up yet, skip
      return;
    }
    Log.v(TAG, "Update widget " + widgetId + "\nWidth: " + WidgetHelper.getWidgetWidth(context, widgetId) + "\n" + prefs.getAll().toString().replace(",", "\n"));
    TemplateProps tp = TemplatePickerActivity.getTemplateProps(template);
    // Every view id set below is addressed inside the layout chosen by the template.
    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), tp.id);

    PendingIntent pendingIntent;

    // With check_lock on, a tap starts NotificationService for this widget; otherwise it opens the
    // configuration screen for it.
    if (prefs.getBoolean("check_lock", false)) {
      Intent intent = new Intent(context, NotificationService.class);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
      // The data URI carries the widget id, so intents of different widgets no longer compare
      // equal. With request code 0 and FLAG_UPDATE_CURRENT they would otherwise share one
      // PendingIntent, and the last widget's extras would win.
      Uri intentData = Uri.withAppendedPath(Uri.parse("ACW://widget/id/"), String.valueOf(widgetId));
      intent.setData(intentData);
      pendingIntent = PendingIntent.getService(context, 0,
              intent, PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      Intent intent = new Intent(context, MainConfigureActivity.class);
      intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
      Uri intentData = Uri.withAppendedPath(Uri.parse("ACW://widget/id/"), String.valueOf(widgetId));
      intent.setData(intentData);
      pendingIntent = PendingIntent.getActivity(context, 0,
              intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    remoteViews.setOnClickPendingIntent(R.id.widget_container, pendingIntent);
    UpdateParser updateParser = new UpdateParser(context, prefs, widgetId);

    // Each background pair reads the same colour key. A malformed colour string makes
    // Color.parseColor throw, and the update ends before updateAppWidget.
    remoteViews.setInt(R.id.widget_secondary_bg01, "setBackgroundColor", Color.parseColor(prefs.getString("color_topbar", "#FF112211")));
    remoteViews.setInt(R.id.widget_secondary_bg02, "setBackgroundColor", Color.parseColor(prefs.getString("color_topbar", "#FF112211")));
    remoteViews.setInt(R.id.widget_main_bg01, "setBackgroundColor", Color.parseColor(prefs.getString("color_main", "#FF112211")));
    remoteViews.setInt(R.id.widget_main_bg02, "setBackgroundColor", Color.parseColor(prefs.getString("color_main", "#FF112211")));

    Typeface clockTypeface = tp.clockFont;
    String fontBig = prefs.getString("conf_font_clock", null);
    // A missing or empty font preference keeps the template's own typeface.
    if (fontBig != null && !fontBig.equals("")) {
      clockTypeface = FontPickerActivity.getFont(fontBig);
    }

    Typeface mainTypeface = tp.textFont;
    String fontSmall = prefs.getString("conf_font_areas", null);
    if (fontSmall != null && !fontSmall.equals("")) {
      mainTypeface = FontPickerActivity.getFont(fontSmall);
    }

    int mainColor = Color.parseColor(prefs.getString("color_main_text", "#FFEEFFEE"));
    int topbarColor = Color.parseColor(prefs.getString("color_topbar_text", "#FFEEFFEE"));
    // The hour, minute and suffix colours equal the main text colour unless check_color_clock is
    // set.
    int clockColorH = mainColor;
    int clockColorM = mainColor;
    int clockColorT = mainColor;
    int clockSizeBig = prefs.getInt("textsize_big", 50);
    int clockSizeSmall = prefs.getInt("textsize_small", 15);

    if (prefs.getBoolean("check_color_clock", false)) {
      clockColorH = Color.parseColor(prefs.getString("color_clock_h", "#FFEEFFEE"));
      clockColorM = Color.parseColor(prefs.getString("color_clock_m", "#FFEEFFEE"));
      clockColorT = Color.parseColor(prefs.getString("color_clock_text", "#FFEEFFEE"));
    }

    // Area 1 uses the top-bar text colour and areas 2 to 5 the main text colour. Each stored
    // template is passed raw, for the removal test, and also parsed into display text.
    updateArea(R.id.widget_area_01, prefs.getString("area01",""), remoteViews, updateParser.parse(prefs.getString("area01","")), context, topbarColor, clockSizeSmall, mainTypeface);
    updateArea(R.id.widget_area_02, prefs.getString("area02",""), remoteViews, updateParser.parse(prefs.getString("area02","")), context, mainColor, clockSizeSmall, mainTypeface);
    updateArea(R.id.widget_area_03, prefs.getString("area03",""), remoteViews, updateParser.parse(prefs.getString("area03","")), context, mainColor, clockSizeSmall, mainTypeface);
    updateArea(R.id.widget_area_04, prefs.getString("area04",""), remoteViews, updateParser.parse(prefs.getString("area04","")), context, mainColor, clockSizeSmall, mainTypeface);
    updateArea(R.id.widget_area_05, prefs.getString("area05",""), remoteViews, updateParser.parse(prefs.getString("area05","")), context, mainColor, clockSizeSmall, mainTypeface);

    updateClock(remoteViews, prefs, widgetId, context, clockColorH, clockColorM, clockColorT, clockSizeBig, clockSizeSmall, clockTypeface);

    // Only this package name lets hour and minute taps launch chosen apps. It runs after the
    // container click was set, so these views get their own intents.
    if (this.context.getPackageName().equals("org.qualevik.acw.pro")) {
        String action = prefs.getString("action_left", "");
        // An empty action puts the widget's default tap intent on the hour view.
        if (action.equals("")) {
          remoteViews.setOnClickPendingIntent(R.id.widget_time_h, pendingIntent);
        } else {
          addAction(context, remoteViews, R.id.widget_time_h, action);
        }

        action = prefs.getString("action_right", "");
        if (action.equals("")) {
          remoteViews.setOnClickPendingIntent(R.id.widget_time_m, pendingIntent);
        } else {
          addAction(context, remoteViews, R.id.widget_time_m, action);
        }
    }

    // Nothing reaches the screen until this call, so each early return above leaves the widget as
    // it was.
    appWidgetManager.updateAppWidget(widgetId, remoteViews);
  }

  /**
   * action is a flattened component name in the "package/class" form read by unflattenFromString,
   * and the intent launches it as a launcher entry. An empty string sets no intent.
   */
  private static void addAction(Context context, RemoteViews remoteViews, int id, String action) {
    if (!action.equals("")) {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.setComponent(ComponentName.unflattenFromString(action));
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      remoteViews.setOnClickPendingIntent(id, pendingIntent);
    }
  }

  /**
   * The area is hidden when its raw template equals TPL_REMOVED; otherwise it is shown and the
   * pre-parsed text is drawn into it.
   */
  private static void updateArea(int id, String value, RemoteViews remoteViews, String render, Context context, int color, int size, Typeface tf) {
    if (value.equals(UpdateParser.TPL_REMOVED)) {
      remoteViews.setViewVisibility(id, View.GONE);
    } else {
      remoteViews.setViewVisibility(id, View.VISIBLE);
      TextRender.render(remoteViews, context, render, id, color, size, tf);
    }
  }

  /**
   * Produces four strings, the hour h, separator s, minute m and suffix t, and draws each into its
   * own view. Time styles give values such as "09", ":" or ".", "05" and "am"; date styles put the
   * month in h and the day in m. With CLOCK_DISABLED, or any unknown style, neither branch runs
   * and all four views get empty text.
   */
  private void updateClock(RemoteViews remoteViews, SharedPreferences prefs, int widgetId, Context context, int colorH, int colorM, int colorT, int sizeBig, int sizeSmall, Typeface tf) {
    String h = "";
    String m = "";
    String s = "";
    String t = "";
    int h_int;
    // Reference strings passed to TextRender with each part; the date styles swap them for "Jj".
    String hourReference = "1234567890";
    String minuteReference = "1234567890";
    String suffixReference = "1234567890";

    String clockStyle = prefs.getString("cfg_clock_style", WidgetHelper.CLOCK_24H);
    boolean clock_upampm = prefs.getBoolean("check_clock_upampm", false);
    Calendar cal = UpdateParser.getLocalizedCalendar(prefs, widgetId, context);

    boolean effect_reflect = prefs.getBoolean("conf_font_clock_effect_reflect", false);
    boolean effect_shadow = prefs.getBoolean("conf_font_clock_effect_shadow", false);

    if (clockStyle.equals(CLOCK_24H) || clockStyle.equals(CLOCK_AMPM)) {
      if (prefs.getBoolean("check_usecolon", false)) {
        s = ":";
      } else {
        s = ".";
      }

      if (clockStyle.equals(CLOCK_AMPM)) {
        // Calendar.HOUR runs from 0 to 11, so noon and midnight read 0 and are shown as 12, e.g.
        // 00:30 gives hour 12 with suffix "am".
        h_int = cal.get(Calendar.HOUR);
        if (h_int == 0) {
          h_int = 12;
        }
      } else {
        h_int = cal.get(Calendar.HOUR_OF_DAY);
      }

      // check_zeropad, default true, only decides how the hour is built; the minute always goes
      // through Misc.zeroPad.
      if (prefs.getBoolean("check_zeropad", true)) {
        h = Misc.zeroPad(Integer.toString(h_int));
      } else {
        h = h_int + "";
      }

      m = Misc.zeroPad(Integer.toString(cal.get(Calendar.MINUTE)));

      if (clockStyle.equals(CLOCK_AMPM)) {
        if (cal.get(Calendar.AM_PM) == Calendar.AM) {
          t = "am";
        } else {
          t = "pm";
        }
      }
    }

    if (clockStyle.equals(CLOCK_SHORT_DATE) || clockStyle.equals(CLOCK_LONG_DATE)) {
      s = " "; // space between month and day
      // This Date constructor takes the year minus 1900 and a zero-based month, the same base as
      // Calendar.MONTH, so the day read from the calendar is kept for formatting.
      Date dfDate = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
      SimpleDateFormat f = new SimpleDateFormat("MMM", Locale.getDefault());
      h = f.format(dfDate);

      // Long dates replace the short month with the full month name and put the abbreviated
      // weekday in the suffix.
      if (clockStyle.equals(CLOCK_LONG_DATE)) {
        f = new SimpleDateFormat("MMMM", Locale.getDefault());
        h = f.format(dfDate);
        f = new SimpleDateFormat("EEE", Locale.getDefault());
        t = f.format(dfDate);
      }
      f = new SimpleDateFormat("dd", Locale.getDefault());
      m = f.format(dfDate);
      hourReference = "Jj";
      minuteReference = "Jj";
      suffixReference = "Jj";
    }

    // Uppercasing applies to whatever suffix was set, so it also changes the weekday of the long
    // date style.
    if (clock_upampm) {
      t = t.toUpperCase();
    }

    // The suffix is drawn at the small size and the other three parts at the big size; every call
    // also receives sizeBig, the effect flags and its reference string.
    TextRender.render(remoteViews, context, t, R.id.widget_time_text, colorT, sizeSmall, tf, sizeBig, suffixReference, 0, effect_reflect, effect_shadow);
    TextRender.render(remoteViews, context, s, R.id.widget_time_sep, colorT, sizeBig, tf, sizeBig, minuteReference, 0, effect_reflect, effect_shadow);
    TextRender.render(remoteViews, context, h, R.id.widget_time_h, colorH, sizeBig, tf, sizeBig, hourReference, 0, effect_reflect, effect_shadow);
    TextRender.render(remoteViews, context, m, R.id.widget_time_m, colorM, sizeBig, tf, sizeBig, minuteReference, 0, effect_reflect, effect_shadow);
  }
}
