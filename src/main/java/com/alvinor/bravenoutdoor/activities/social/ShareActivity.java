package com.alvinor.bravenoutdoor.activities.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alvinor.bravenoutdoor.R;

/**
 * Shares a feed item's "TEXT" extra, followed by its "URL" extra when there is one, through the
 * platform's share chooser, then closes. It has no screen of its own.
 */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AllFragment sends a CharSequence, the other fragments a String.
        CharSequence text = getIntent().getCharSequenceExtra("TEXT");
        String url = getIntent().getStringExtra("URL");
        String shared = text == null ? "" : text.toString();
        if (url != null) {
            shared = shared + "\n" + url;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, shared);
        startActivity(Intent.createChooser(send, getString(R.string.share)));
        finish();
    }
}
