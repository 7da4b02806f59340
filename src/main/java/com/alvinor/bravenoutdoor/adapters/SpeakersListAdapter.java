/*
 * Lists Bluetooth speakers from an AlvinorDevice list by device name. A blue tick appears on the
 * row whose address matches MainActivity.mGaiaLink, and it is only visible when the link's name
 * also matches, ignoring case. Each row is inflated anew, with its divider always hidden.
 */
package com.alvinor.bravenoutdoor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.activities.ConnectionActivity;
import com.alvinor.bravenoutdoor.activities.MainActivity;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;

import java.util.ArrayList;

public class SpeakersListAdapter extends BaseAdapter {
    ArrayList<AlvinorDevice> devices;
    Context context;

    /**
     * Static, so every instance shares one inflater, and each new adapter replaces it with one
     * from its own context.
     */
    private static LayoutInflater inflater = null;

    public SpeakersListAdapter(Context mSpeakerListActivity, ArrayList<AlvinorDevice> devices) {
        this.devices = devices;
        context = mSpeakerListActivity;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        // This returns the position, not the AlvinorDevice.
        return position;
    }

    /**
     * Ids equal positions, like getItem.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        TextView tv;
        ImageView tv1, img;
        View view12;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = new Holder();
        View rowView;

        // A new row is inflated on each call and convertView is ignored.
        rowView = inflater.inflate(R.layout.customlist_item, null);
        holder.tv = (TextView) rowView.findViewById(R.id.text_name);
        holder.tv1 = (ImageView) rowView.findViewById(R.id.click_mark);
        holder.img = (ImageView) rowView.findViewById(R.id.icon);
        holder.view12 = rowView.findViewById(R.id.view12);
        holder.tv.setText(devices.get(position).getDevice().getName());

        holder.tv.setTypeface(ConnectionActivity.universe_55);
        holder.tv.setTextSize(14);
        holder.view12.setVisibility(View.INVISIBLE);

        // The tick image is chosen by address. Resource 0 clears the image on rows that do not
        // match.
        if(devices.get(position).getDevice().getAddress().equals(MainActivity.mGaiaLink.getBluetoothAddress())){
            holder.tv1.setImageResource(R.drawable.tick_mark_blue);
        }else{
            holder.tv1.setImageResource(0);

        }


        // Visibility depends on the names matching, so a row whose address matches but whose name
        // differs keeps the tick image yet hides it. Any exception, such as a null name, hides it
        // too.
        try {
           if(MainActivity.mGaiaLink.getName().equalsIgnoreCase(devices.get(position).getDevice().getName())){
            holder.tv1.setVisibility(View.VISIBLE);
        }else{
               holder.tv1.setVisibility(View.INVISIBLE);
            }}catch(Exception e){
            holder.tv1.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

}
