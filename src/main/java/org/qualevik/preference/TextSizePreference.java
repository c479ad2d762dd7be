/*
 * A preference row showing an integer text size with plus and minus buttons, persisted as an int
 * under this preference's key. The value lives in currentValue, and every change, from the buttons
 * or from the initial value the framework supplies, goes through setValue, which updates the
 * label, the field and stored value together. The label is only found in onCreateView, so a value
 * set before the view exists is shown once the view is built.
 */
package org.qualevik.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.qualevik.acwlib.R;
import org.qualevik.utils.Log;
import org.qualevik.utils.Misc;

public class TextSizePreference extends Preference implements View.OnClickListener
{
    /**
     * Upper bound for the plus button; the lower bound of 8 sits in onClick. The buttons keep the
     * value in the range 8 to 250, but an initial value outside it is taken unchanged.
     */
    private static final int MAXFONTSIZE = 250;
    private final String TAG = "TextSizePreference";

    private int mLayoutResId = R.layout.preference_textsize;
    private TextView textSize;

    public TextSizePreference(Context context) {
        super(context);
    }

    public TextSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextSizePreference(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater layoutInflater =
            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(mLayoutResId, parent, false);
        layout.setId(android.R.id.widget_frame);

        // Show the current size
        textSize = (TextView) layout.findViewById(R.id.text_size);
        // This shows the raw number, while setValue passes it through Misc.zeroPad, so the first
        // display may be formatted differently from later ones.
        textSize.setText( "" + currentValue);

        Button btnPlus = (Button) layout.findViewById(R.id.btn_plus);
        btnPlus.setOnClickListener(this);

        Button btnMinus = (Button) layout.findViewById(R.id.btn_minus);
        btnMinus.setOnClickListener(this);

        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    public void onClick(View view) {
        Log.v(TAG, "onClick: " + view.toString());
        // Any button whose id is not btn_plus counts as minus.
        if (view instanceof Button) {
            Button btn = (Button)view;
            if (btn.getId() == R.id.btn_plus) {
                // At 249 a plus tap gives 250; at 250 the tap does nothing.
                if (currentValue < MAXFONTSIZE)
                    setValue(currentValue + 1);
            } else {
                if (currentValue > 8)
                    setValue(currentValue - 1);
            }
        }
    }
    /**
     * Holds 0 until onSetInitialValue runs, which is what onCreateView shows if the view is built
     * first.
     */
    private int currentValue = 0;

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Falls back to 10 when the XML attribute does not give an int.
        return a.getInt(index, 10);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue,
                                     Object defaultValue) {

        if (restorePersistedValue) {
            // 10 is used when nothing has been persisted yet.
            setValue(this.getPersistedInt(10));
        } else {
            Log.v(TAG, "onSetDefault: " + defaultValue);
            // defaultValue comes from onGetDefaultValue as an Integer; going through toString and
            // parseInt gives back the same int.
            setValue(Integer.parseInt(defaultValue.toString()));
        }
    }

    private void setValue(int value) {
        Log.v(TAG, "onSetValue: " + value);
        if (textSize != null)
            textSize.setText(Misc.zeroPad(value + ""));
        currentValue = value;
        // Persisting on every step means each button tap is written to storage at once.
        this.persistInt(value);
    }

    public int getValue() {
        return currentValue;
    }
};
