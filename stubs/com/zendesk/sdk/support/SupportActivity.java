package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Stand-in for the Zendesk help-centre screen, whose SDK no package registry serves. It opens a
 * plain screen that names the article categories the real help centre would show.
 */
public class SupportActivity extends Activity {
    private static final String EXTRA_CATEGORY_IDS = "category_ids";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long[] ids = getIntent().getLongArrayExtra(EXTRA_CATEGORY_IDS);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Help centre (stand-in): articles of category "
                + (ids == null ? "[]" : Arrays.toString(ids)));
        setContentView(text);
    }

    public static class Builder {
        private long[] categoryIds = new long[0];

        public Builder withArticlesForCategoryIds(long... categoryIds) {
            this.categoryIds = categoryIds;
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, SupportActivity.class);
            intent.putExtra(EXTRA_CATEGORY_IDS, categoryIds);
            context.startActivity(intent);
        }
    }
}
