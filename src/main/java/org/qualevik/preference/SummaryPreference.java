/*
 * A preference row drawn entirely in code as a one-row, two-column table holding fixed texts, in
 * place of Preference's inflated standard layout. onCreateView builds the table, onBindView only
 * defers to Preference, and onClick is overridden empty, so tapping the row does nothing.
 */
package org.qualevik.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class SummaryPreference extends Preference {

    public SummaryPreference(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    public SummaryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        TableLayout layout = new TableLayout(getContext());
        layout.setMinimumWidth(280);
        // Column index 1 is the second cell, tv2; it takes the leftover width, so tv1 keeps its
        // natural width on the left.
        layout.setColumnStretchable(1, true);
        layout.setPadding(8, 2, 8, 2);

        layout.setLayoutParams(new LinearLayout.LayoutParams(
                                   LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The root gets the framework's widget_frame id, the same id TextSizePreference gives its
        // inflated layout.
        layout.setId(android.R.id.widget_frame);

        TableRow row = new TableRow(getContext());
        TextView tv1 = new TextView(getContext());
        // Both cell texts are fixed strings; nothing in this class updates them from stored
        // values.
        tv1.setText("Ciao");
        row.addView(tv1);
        TextView tv2 = new TextView(getContext());
        tv2.setText("Prot");
        row.addView(tv2);

        layout.addView(row);

        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
    }
}
