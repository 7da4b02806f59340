package com.alvinor.bravenoutdoor.fragments;

import android.support.v7.app.AppCompatDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.activities.SettingsActivity;

/**
 * Tells how to rename the speaker. OK makes the settings screen's name field editable with the
 * keyboard up; the typed name is sent when the user leaves that screen.
 */
public class ChangeNameDialog extends AppCompatDialog {

    public ChangeNameDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_name);
        findViewById(R.id.change_name_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                SettingsActivity.showSoftKeyboard();
            }
        });
    }
}
