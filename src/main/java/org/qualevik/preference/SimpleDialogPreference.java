package org.qualevik.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.qualevik.acwlib.R;

public class SimpleDialogPreference extends DialogPreference {

    public SimpleDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPositiveButtonText("Market");
        setDialogTitle("Pro version only");
    }

    @Override
    protected View onCreateDialogView() {

        LinearLayout layout = new LinearLayout(getContext());
        // FILL_PARENT lets the single text view use the whole dialog area.
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        TextView tv = new TextView(getContext());

        // Html.fromHtml lets the resource string carry markup such as links or emphasis, which
        // setText then renders.
        tv.setText(Html.fromHtml(getContext().getResources()
                                 .getString(R.string.dialog_buypro)));
        tv.setPadding(10,10,10,10);
        layout.addView(tv);

        return layout;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Open the pro version in the market
            Uri uri = Uri.parse("market://details?id=org.qualevik.acw.pro");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            getContext().startActivity(goToMarket);
        }

        // Calling super keeps DialogPreference's own button handling; for any button but the
        // positive one, this is all that runs.
        super.onClick(dialog, which);
    }
}
