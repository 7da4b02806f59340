/*
 * Opens a help screen with a titled top bar and at once launches the support SDK's article list
 * for one fixed category on top of it. The top bar's back button calls onBackPressed.
 */
package com.alvinor.bravenoutdoor.activities.sidemenu;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.zendesk.sdk.support.SupportActivity;

public class HelpActivity extends Activity implements View.OnClickListener {
    private WebView wv1;
    private ImageButton back;
    private TextView header;
    private Button close;
    private Typeface berthold_akzidenz_grotesk_be_bold_condensed_tf;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        String fontPath = "fonts/berthold_akzidenz_grotesk_be_bold_condensed.ttf";
        berthold_akzidenz_grotesk_be_bold_condensed_tf = Typeface.createFromAsset(getAssets(), fontPath);

         topBarInit();

        // The builder gets a single category id, so only articles in that category are listed.
        // show starts the SDK activity from this one, which stays beneath it.
        SupportActivity.Builder requestActivityBuilder =
                new SupportActivity.Builder()
                        .withArticlesForCategoryIds(202687437L);
        requestActivityBuilder.show(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_device_list:
                onBackPressed();
                break;
        }

    }

    private void topBarInit() {
        back = (ImageButton) findViewById(R.id.go_device_list);
        header = (TextView) findViewById(R.id.toolbar_title);
        header.setText("Help");
        header.setTypeface(berthold_akzidenz_grotesk_be_bold_condensed_tf);
        back.setOnClickListener(this);
    }

    /**
     * Keeps every clicked link inside the same WebView: it loads the URL there itself and returns
     * true, so the system does not hand the link to another app.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }


}
