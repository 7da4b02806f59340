package com.alvinor.bravenoutdoor.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.interfaces.AlarmInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row shows an alarm's time and an on/off switch. Flipping the switch writes the new state
 * into the list and asks alarmInterface to persist or refresh the alarms.
 */
public class AlarmAdapter extends ArrayAdapter<AlarmItem> {

    private String TAG = "AlarmAdapter";
    private Context context;
    private List<AlarmItem> alarms = null;
    private int layoutResourceId;
    private AlarmInterface alarmInterface;
    Typeface sf_ui_regular;

    public AlarmAdapter(Context context, int layoutResourceId, List<AlarmItem> audioSourcesList, AlarmInterface alarmInterface) {
        super(context, layoutResourceId, audioSourcesList);

        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.alarms = audioSourcesList;
        this.alarmInterface = alarmInterface;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        AlarmHolder alarmItemHolder = null;

        // The holder, font and listener are only set up when a new row is inflated. A recycled row
        // keeps them and is rebound to the item at the new position.
        if (row == null) {
            // This cast requires the adapter's context to be an Activity. Any other Context throws
            // ClassCastException here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            alarmItemHolder = new AlarmHolder();
            alarmItemHolder.alarmItem = alarms.get(position);
            alarmItemHolder.alarmTime = (TextView) row.findViewById(R.id.alarm_time);
            alarmItemHolder.alarmSwitch = (Switch) row.findViewById(R.id.alarm_switch);
            alarmItemHolder.alarmSwitch.setTag(position);

            row.setTag(alarmItemHolder);

            sf_ui_regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/sf_ui_text_regular.otf");
            alarmItemHolder.alarmTime.setTextSize(13);
            alarmItemHolder.alarmTime.setTypeface(sf_ui_regular);

            setupItem(alarmItemHolder);

            alarmItemHolder.alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i(TAG, "Switched flipped");
                    // The switch's tag holds the position that the row shows now, also after
                    // recycling, and the list is read at the time of the flip.
                    alarms.get((Integer) buttonView.getTag()).setSwitch(isChecked);
                    alarmInterface.updateAlarms();
                }
            });
        } else {
            alarmItemHolder = (AlarmHolder) row.getTag();
            alarmItemHolder.alarmItem = alarms.get(position);
            alarmItemHolder.alarmSwitch.setTag(position);
            setupItem(alarmItemHolder);
        }

        return row;
    }

    /**
     * A "Set Alarm" time (any case) is treated as no alarm. The switch is forced off, the holder's
     * item is switched off, and updateAlarms runs while the row is being built.
     */
    private void setupItem(AlarmHolder holder) {
        holder.alarmTime.setText(holder.alarmItem.getTime());
        if(holder.alarmItem.getTime().equalsIgnoreCase("Set Alarm")) {
            holder.alarmSwitch.setChecked(false);
            holder.alarmItem.setSwitch(false);
            alarmInterface.updateAlarms();
        } else {
            holder.alarmSwitch.setChecked(holder.alarmItem.getSwitch());
        }
    }

    /**
     * This copies the items into a new list, so later changes to alarmList don't reach this
     * adapter. No notifyDataSetChanged is sent. getCount follows this list, not the one given to
     * the constructor.
     */
    public void setAlarms(List<AlarmItem> alarmList) {
        alarms = new ArrayList<>(alarmList.size());
        for(AlarmItem alarm : alarmList) {
            this.alarms.add(alarm);
        }
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    public class AlarmHolder {
        AlarmItem alarmItem;
        TextView alarmTime;
        Switch alarmSwitch;
    }
}
