/*
 * Shows a fixed screen from the clear layout, styles its title, labels and three text views with
 * fonts bundled in the app's assets, and closes itself when the done text or the back button is
 * tapped. All setup happens once in onCreate, and finish() is the only action the screen offers.
 */
package com.alvinor.bravenoutdoor.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;

public class ClearRequest extends Activity {
    /**
     * Each typeface is loaded from assets on every onCreate, and createFromAsset throws if a file
     * is missing, so renaming a font file breaks this screen's startup.
     */
    Typeface berthold_akzidenz_grotesk_be_bold_condensed_tf,universe_55,sf_ui_text_regular_tf,helvetica_neu_bold_tf;

    private TextView toolbar_title, ble_pairing_txt, done_txt;
    private ImageButton back_img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception here, such as a null action bar under a theme without one, is swallowed so
        // the screen still opens.
        try {
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
            getActionBar().hide();

        } catch (Exception ex)
        {

        }
        // Window features must be requested before the content view is set, so this call has to
        // stay after requestWindowFeature.
        setContentView(R.layout.clear);

        berthold_akzidenz_grotesk_be_bold_condensed_tf=Typeface.createFromAsset(getAssets(),"fonts/berthold_akzidenz_grotesk_be_bold_condensed.ttf");
        universe_55=Typeface.createFromAsset(getAssets(),"fonts/univers_55.otf");
        sf_ui_text_regular_tf=Typeface.createFromAsset(getAssets(),"fonts/sf_ui_text_regular.otf");
        helvetica_neu_bold_tf=Typeface.createFromAsset(getAssets(),"fonts/helvetica_neu_bold.ttf");

        toolbar_title = findViewById(R.id.toolbar_title);
        ble_pairing_txt = findViewById(R.id.ble_pairing_txt);
        done_txt = findViewById(R.id.done_txt);
        toolbar_title.setTypeface(berthold_akzidenz_grotesk_be_bold_condensed_tf);
        ble_pairing_txt.setTypeface(helvetica_neu_bold_tf);
        done_txt.setTypeface(helvetica_neu_bold_tf);
        done_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to whichever activity launched this one.
                finish();
            }
        });

        back_img = findViewById(R.id.back);
        back_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //universe_55
        TextView about_us_tv1 = findViewById(R.id.about_us_tv1);
        about_us_tv1.setTypeface(universe_55);
        // A single-argument setTextSize takes scaled pixels, so 12 means 12sp, overriding any size
        // from the layout.
        about_us_tv1.setTextSize(12);

        TextView about_us_tv2 = findViewById(R.id.about_us_tv2);
        about_us_tv2.setTypeface(universe_55);
        about_us_tv2.setTextSize(12);

        TextView about_us_tv3 = findViewById(R.id.about_us_tv3);
        about_us_tv3.setTypeface(universe_55);
        about_us_tv3.setTextSize(12);

    }
}
