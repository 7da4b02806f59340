/*
 * Shows a static about screen. onCreate sets the layout, hides the support action bar, loads the
 * bold condensed font from assets, and then sets up the top bar. The top bar's title uses that
 * font, and its back button returns through onBackPressed.
 */
package com.alvinor.bravenoutdoor.activities.sidemenu;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.activities.ModelActivity;

public class AboutUs extends ModelActivity implements View.OnClickListener {
    private TextView header;
    private ImageButton back;
    private Typeface berthold_akzidenz_grotesk_be_bold_condensed_tf;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // getSupportActionBar returns null when the theme has no action bar; the empty catch lets
        // the screen open anyway.
        try {
            ActionBar actionbar = getSupportActionBar();
            actionbar.hide();
        } catch (Exception e) {
        }
        String fontPath = "fonts/berthold_akzidenz_grotesk_be_bold_condensed.ttf";
        berthold_akzidenz_grotesk_be_bold_condensed_tf = Typeface.createFromAsset(getAssets(), fontPath);
        init();
        topBarInit();
    }

    public void init() {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
        }
    }

    private void topBarInit() {
        back = (ImageButton) findViewById(R.id.go_device_list);
        header = (TextView) findViewById(R.id.toolbar_title);
        header.setText(getResources().getString(R.string.about));
        header.setTypeface(berthold_akzidenz_grotesk_be_bold_condensed_tf);
        // A plain float size is read as scaled pixels, so 16 here follows the user's font scale
        // setting.
        header.setTextSize(16);
        back.setOnClickListener(this);

    }


    /**
     * Returns null, so this screen hands no handler to the base class.
     */
    @Override
    protected Handler getGaiaHandler() {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_device_list:
                onBackPressed();
                break;
        }

    }
}
