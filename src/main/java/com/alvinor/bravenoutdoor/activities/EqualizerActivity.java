package com.alvinor.bravenoutdoor.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.views.PresetButton;
import com.alvinor.gaia.library.Gaia;

/**
 * Lists the six equalizer presets with the current one ("eqlevel", 1 to 6) ticked. A tap sends
 * that preset to the speaker and ticks it.
 */
public class EqualizerActivity extends ModelActivity implements View.OnClickListener {

    /** GAIA command that sets the equalizer preset; 0x0294 reads it back. */
    private static final int COMMAND_SET_EQ_CONTROL = 0x0214;

    private static final int[] PRESET_IDS = {R.id.bt_preset_default, R.id.bt_preset_treble, R.id.bt_preset_vocal,
            R.id.bt_preset_folk, R.id.bt_preset_rock, R.id.bt_preset_bass_boost};

    private PresetButton[] mButtons = new PresetButton[PRESET_IDS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        setTitle(R.string.equalizer_title);
        for (int i = 0; i < PRESET_IDS.length; i++) {
            mButtons[i] = (PresetButton) findViewById(PRESET_IDS[i]);
            mButtons[i].setOnClickListener(this);
        }
        // 0 and -1 stand for the first preset, as on the settings screen.
        int level = getIntent().getIntExtra("eqlevel", 1);
        selectPreset(level <= 0 ? 1 : level);
    }

    @Override
    public void onClick(View v) {
        int preset = ((PresetButton) v).getPreset();
        mGaiaLink.sendCommand(Gaia.VENDOR_CSR, COMMAND_SET_EQ_CONTROL, preset);
        selectPreset(preset);
    }

    private void selectPreset(int preset) {
        for (PresetButton button : mButtons) {
            button.selectButton(button.getPreset() == preset);
        }
    }

    @Override
    protected Handler getGaiaHandler() {
        return null;
    }
}
