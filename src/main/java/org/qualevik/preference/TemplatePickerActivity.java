/*
 * A list screen for choosing a layout template for one app widget. onCreate reads the widget id
 * from the launching intent and keeps only those templates in the static templateMap whose
 * declared width equals the widget's width. It hands their layout resource ids to
 * TemplatePickerAdapter, which inflates each layout and renders a sample into a list row. A tap
 * maps the chosen layout id back to its map key, stores that key under conf_widget_layout in the
 * widget's preferences, and closes the screen. The screen also closes whenever it is paused, so
 * leaving it drops the choice.
 */
package org.qualevik.preference;

import android.app.Activity;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.qualevik.acwlib.R;
import org.qualevik.acwlib.WidgetHelper;
import org.qualevik.configure.BaseWidgetConfigureActivity;
import org.qualevik.configure.ConfigHelper;
import org.qualevik.utils.Log;

public class TemplatePickerActivity extends ListActivity {
    private static final String TAG = "TemplatePicker";

    /**
     * Stays 0 when the intent has no extras; 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, so
     * the check in onCreate catches that case too.
     */
    private int widgetId;

    /**
     * Fallback key for both getTemplateProps lookups; it must stay a key in templateMap or those
     * lookups return null.
     */
    private static final String TPL_DEFAULT = "widget_theme_classic";

    /**
     * Items are layout resource ids, not template keys; onListItemClick maps an id back to its
     * key.
     */
    public class TemplatePickerAdapter extends ArrayAdapter<Integer> {
        private final Activity context;
        private final Integer[] templates;

        public TemplatePickerAdapter(Activity context,
                                 Integer[] templates) {

            super(context, R.layout.template_picker_item, templates);
            this.context = context;
            this.templates = templates;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // convertView is not reused, so every call inflates a new row and a new template and
            // renders a fresh sample.
            View rowView = inflater.inflate(R.layout.template_picker_item, null, true);
            // The cast requires every template layout's root view to be a LinearLayout.
            LinearLayout itemView = (LinearLayout)inflater.inflate(templates[position], null);

            itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));


            TextView tw = (TextView)rowView.findViewById(R.id.template_title);

            // The row title is the contentDescription set on the template layout's root.
            tw.setText(itemView.getContentDescription());

            // The sample uses fixed colours and takes its fonts from the template's props; each
            // getTemplateProps(int) call is a linear scan of templateMap.
            BaseWidgetConfigureActivity.renderSample(context, itemView,":",50,10,Color.parseColor("#FFFFFFFF"),
                    Color.parseColor("#FFFFFFFF"),Color.parseColor("#FFFFFFFF"), Color.parseColor("#FFAAAAAA"),
                    Color.parseColor("#FFEEEEEE"), Color.parseColor("#FF444444"),Color.parseColor("#FF222222"),
                    TemplatePickerActivity.getTemplateProps(templates[position]).textFont,
                    TemplatePickerActivity.getTemplateProps(templates[position]).clockFont, false, false);

            LinearLayout ll = (LinearLayout)rowView.findViewById(R.id.template_content);
            ll.addView(itemView);

            return rowView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                           AppWidgetManager.EXTRA_APPWIDGET_ID,
                           AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // finish() only marks the activity to close, so the code below still runs with this id.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.d(TAG, "invalid appwidgetId");
            finish();
        }

        HashMap<String,Integer> goodMap =new HashMap<String,Integer>();
        // Keep only the templates matching the widget width
        for (String key : templateMap.keySet()) {
            TemplateProps tp = getTemplateProps(key);
            // The width is the first field of the tag; if getWidgetWidth returns 4, nine templates
            // are kept, and if it returns 2, only widget_theme_2x1_classic. If none match, the
            // list is empty.
            if (tp.width == WidgetHelper.getWidgetWidth(this, widgetId)) {
                goodMap.put(key, templateMap.get(key).id);
            }
        }
        Integer[] values = new Integer[goodMap.size()];
        // HashMap gives no defined order, so the rows do not follow the order of the puts in the
        // static block.
        setListAdapter(new TemplatePickerAdapter(this,goodMap.values().toArray(values)));

        Log.v(TAG, "Picker Started, id: " + widgetId);
        return;
    }

    /**
     * Maps the key persisted in preferences to its parsed template. Lookups by layout id take the
     * first match in iteration order, so each id needs to belong to one key.
     */
    private static final HashMap<String, TemplateProps> templateMap  = new HashMap<String, TemplateProps>();

    static {
        // Create general widgets template map
        templateMap.put("widget_theme_classic", new TemplateProps(R.layout.widget,"4:1,1,1,1,1,0:Normal,Normal"));
        // Each tag is width in columns, then six comma-separated area flags, then clock font and
        // text font names, as TemplateProps parses them; here the clock font is NormalBold and the
        // text font Normal.
        templateMap.put("widget_theme_centered", new TemplateProps(R.layout.widget_theme_centered,"4:1,1,1,1,1,0:NormalBold,Normal"));
        templateMap.put("widget_theme_right", new TemplateProps(R.layout.widget_theme_right,"4:1,1,1,1,1,0:Normal,Normal"));
        templateMap.put("widget_theme_solidline", new TemplateProps(R.layout.widget_theme_solidline,"4:1,1,1,1,1,0:Normal,Normal"));
        templateMap.put("widget_theme_monospace",new TemplateProps(R.layout.widget_theme_monospace,"4:1,1,1,1,1,0:Monospace,Monospace"));
        templateMap.put("widget_theme_clocksplit",new TemplateProps(R.layout.widget_theme_clocksplit,"4:1,1,1,1,1,0:Monospace,Normal"));
        templateMap.put("widget_theme_floating",new TemplateProps(R.layout.widget_theme_floating,"4:1,1,1,1,1,0:Normal,Normal"));
        templateMap.put("widget_theme_stretch",new TemplateProps(R.layout.widget_theme_stretch,"4:1,1,1,1,1,0:Normal,Normal"));
        templateMap.put("widget_theme_leftright",new TemplateProps(R.layout.widget_theme_leftright,"4:1,1,1,1,1,0:Normal,Normal"));
        // The one two-column template; only its first area flag is on.
        templateMap.put("widget_theme_2x1_classic", new TemplateProps(R.layout.widget2x1,"2:1,0,0,0,0,0:Normal,Normal"));

    }

    /**
     * An unknown key falls back to the classic template's props instead of returning null.
     */
    public static TemplateProps getTemplateProps(String l) {
        if (templateMap.containsKey(l)) return templateMap.get(l);

        return templateMap.get(TPL_DEFAULT);
    }


    /**
     * Reverse lookup by layout resource id; an id found in no template yields the classic props.
     */
    public static TemplateProps getTemplateProps(int id) {
        for (String key : templateMap.keySet()) {
            if (templateMap.get(key).id == id ) {
                return templateMap.get(key);
            }
        }

        return templateMap.get(TPL_DEFAULT);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        SharedPreferences prefs = ConfigHelper.getPrefs(this, widgetId);
        SharedPreferences.Editor editor = prefs.edit();

        // The item is an Integer layout id; the toString and parseInt round trip gives back the
        // same number.
        Object o = this.getListAdapter().getItem(position);

        Integer layoutId = Integer.parseInt(o.toString());

        for (String key : templateMap.keySet()) {
            // layoutId is unboxed here, so this compares values, not references.
            if (templateMap.get(key).id == layoutId ) {
                editor.putString("conf_widget_layout", key);
                // commit() writes the key synchronously before the activity finishes.
                editor.commit();
                break;
            }
        }
        // If no key matched, nothing is saved, but the screen still closes.
        finish();
        return;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing on pause means going away from the list counts as cancelling the choice.
        finish();
        return;
    }
};
