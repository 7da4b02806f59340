/*
 * A preset selector button that styles itself and maps its view id to a preset number. Every
 * constructor runs init, which sets a secondary text colour, a font loaded from app assets,
 * 13-size text and vertical centring. It then picks a drawable pair and preset number by id.
 * Callers switch the look with selectButton and read the number back with getPreset. A selected
 * button is disabled and shows a blue tick.
 */
package com.alvinor.bravenoutdoor.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;

import com.alvinor.bravenoutdoor.R;

public class PresetButton extends AppCompatButton {

    Typeface sf_ui_regular;

    private int mSelectedDrawable;
    private int mUnselectedDrawable;

    private int mPreset;

    public PresetButton(Context context) {
        super(context);
        init();
    }

    public PresetButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PresetButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Selecting disables the button so the current preset cannot be tapped again, and puts the
     * tick at the right-hand end. Deselecting re-enables it and clears every compound drawable.
     * Both branches set black text, so the secondary colour from init only lasts until the first
     * call.
     */
    public void selectButton(boolean selected){
        setEnabled(!selected);

        if(selected) {
            setTextColor(getResources().getColor(R.color.black));
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.blue_tick_small, 0);
        }else{
            setTextColor(getResources().getColor(R.color.black));
            setGravity(Gravity.LEFT);
            setGravity(Gravity.CENTER_VERTICAL);
            setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0);
        }
    }

    /**
     * Gives 1 to 6 for the six known ids, or 0 when init found no matching id.
     */
    public int getPreset(){
        return mPreset;
    }

    /**
     * Each constructor calls this, so each instance loads the font asset again.
     */
    private void init(){
        setTextColor(getResources().getColor(R.color.secondary_text));
        sf_ui_regular = Typeface.createFromAsset(getContext().getAssets(),"fonts/sf_ui_text_regular.otf");
        setTypeface(sf_ui_regular);
        setTextSize(13);
        setGravity(Gravity.CENTER_VERTICAL);

        // The id is only known here when the constructor received attributes carrying android:id,
        // as when inflated from XML. Built in code with the single-argument constructor, the id is
        // still unset, no case matches, and mPreset stays 0.
        switch (this.getId()){
            case R.id.bt_preset_default:
                mSelectedDrawable = R.drawable.ic_preset_default;
                mUnselectedDrawable = R.drawable.ic_preset_default_light;
                mPreset = 1;
                break;
            case R.id.bt_preset_treble:
                mSelectedDrawable = R.drawable.ic_preset_classic;
                mUnselectedDrawable = R.drawable.ic_preset_classic_light;
                mPreset = 2;
                break;
            case R.id.bt_preset_vocal:
                mSelectedDrawable = R.drawable.ic_preset_rock;
                mUnselectedDrawable = R.drawable.ic_preset_rock_light;
                mPreset = 3;
                break;
            case R.id.bt_preset_folk:
                mSelectedDrawable = R.drawable.ic_preset_folk;
                mUnselectedDrawable = R.drawable.ic_preset_folk_light;
                mPreset = 4;
                break;
            case R.id.bt_preset_rock:
                mSelectedDrawable = R.drawable.ic_preset_rock;
                mUnselectedDrawable = R.drawable.ic_preset_rock_light;
                mPreset = 5;
                break;
            case R.id.bt_preset_bass_boost:
                mSelectedDrawable = R.drawable.ic_preset_rock;
                mUnselectedDrawable = R.drawable.ic_preset_rock_light;
                mPreset = 6;
                break;
        }
    }
}
