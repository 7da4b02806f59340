/*
 * Mirrors the stored tips value in a toggle and writes every change back at once. The toggle is
 * set from storage before its listener is attached, so restoring the state never triggers a write.
 * After that, each flip both updates the static flag and commits the new string.
 */
package com.alvinor.bravenoutdoor.activities.sidemenu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alvinor.bravenoutdoor.R;

/**
 * App settings screen for the help-tips toggle. The toggle is kept as "on" or "off" under key
 * "tips" in the default preferences, which MainActivity and ConnectionActivity read.
 */
public class Settings_Activity extends Activity implements View.OnClickListener {
    SharedPreferences sharedpreferences;
    ToggleButton helptips;
    /**
     * Static flag shared across the app process. It is set only inside the toggle listener, so
     * after a fresh start it stays false until the user flips the toggle, even when "on" is
     * stored.
     */
    public static Boolean istipson=false;
    private ImageButton back;
    private TextView header;
    private Typeface berthold_akzidenz_grotesk_be_bold_condensed_tf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        String fontPath = "fonts/berthold_akzidenz_grotesk_be_bold_condensed.ttf";
        berthold_akzidenz_grotesk_be_bold_condensed_tf = Typeface.createFromAsset(getAssets(), fontPath);
        topBarInit();
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as "off". The match below ignores case, so any value other than some
        // casing of "on" leaves the toggle unchecked.
        String value = sharedpreferences.getString("tips", "off");
        helptips = (ToggleButton) findViewById(R.id.helptips);
        if (value.equalsIgnoreCase("on")) {
            helptips.setChecked(true);
        } else {
            helptips.setChecked(false);
        }

        helptips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked) {
                    istipson=true;
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("tips", "on");
                    // commit writes synchronously, so the read-back logged on the next line
                    // already shows the new value.
                    editor.commit();
                    Log.v("val", sharedpreferences.getString("tips", "off"));
                } else {
                    istipson=false;
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("tips", "off");
                    editor.commit();
                    Log.v("val", sharedpreferences.getString("tips", "off"));
                }

            }
        });
    }

    private void topBarInit() {
        back = (ImageButton) findViewById(R.id.go_device_list);
        header = (TextView) findViewById(R.id.toolbar_title);
        header.setText("App Settings");
        header.setTypeface(berthold_akzidenz_grotesk_be_bold_condensed_tf);
        back.setOnClickListener(this);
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
