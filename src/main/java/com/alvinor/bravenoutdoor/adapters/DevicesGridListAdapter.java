/*
 * Fills a grid of speaker cards from a set of AlvinorDevice values that setListDevices or
 * setListDevicesFirst copy into an array, showing each device's type, a shortened name, a
 * signal-strength icon and a dot on the connected device. Card clicks go to
 * ConnectionActivity.gridSetupClick, while onClickItem keeps a selected position and reports it to
 * the IListAdapterListener. getSelectedItem turns that position, or
 * ConnectionActivity.speakerIndex when there is none, into a BluetoothDevice. Each getView reads
 * static state from ConnectionActivity and IntroductionActivity.
 */
package com.alvinor.bravenoutdoor.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.activities.ConnectionActivity;
import com.alvinor.bravenoutdoor.activities.IntroductionActivity;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;

import java.util.Set;

/**
 * A grid of AlvinorDevice entries with a signal icon, a type icon and a dot on the device whose
 * name matches connected_name. A selected position is kept for connect clicks.
 */
public class DevicesGridListAdapter extends BaseAdapter {

    public static String TAG = "DevicesGridListAdapter";

    /**
     * Marks "no selection". hasSelection treats any index outside the current array as no
     * selection, not just this value.
     */
    private static final int ITEM_NULL = -1;

    private AlvinorDevice[] mListDevices;
    private int mSelectedItem = ITEM_NULL;
    private boolean mEnabled;
    private IListAdapterListener mListAdapterListener;
    private Context mContext;
    /**
     * Overwritten by each getView call, so it only holds the value of the last row drawn.
     */
    private int rssi_val = 0;
    private String connected_name;
    private Typeface berthold_akzidenz_grotesk_be_regular_tf;
    private IViewHolder mListener;

    public DevicesGridListAdapter(IListAdapterListener mIListAdapter, Context mContext) {
        super();
        mListAdapterListener = mIListAdapter;
        // Starts empty so getCount returns 0 until a device set is given.
        mListDevices = new AlvinorDevice[0];
        this.mContext = mContext;
        // Initialize class attributes
        mEnabled = true;
    }

    @Override
    public int getCount() {
        return mListDevices.length;
    }

    @Override
    public Object getItem(int position) {
        return mListDevices[position];
    }

    @Override
    public long getItemId(int position) {
        // Every position has id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new card and ignores convertView, so every visibility set below
        // starts from the layout's defaults.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent,
                false);
        TextView name = (TextView) view.findViewById(R.id.device_name);
        TextView speaker_name = (TextView) view.findViewById(R.id.speaker_name);
        ImageView dot_img = (ImageView) view.findViewById(R.id.dot_img);
        TextView reachable = (TextView) view.findViewById(R.id.delete);
        ImageView rssi = (ImageView) view.findViewById(R.id.tv_device_rssi);

        ImageView arrow_iv = (ImageView) view.findViewById(R.id.arrow_iv);
        ImageView speakerimg = (ImageView) view.findViewById(R.id.image);
        View line = view.findViewById(R.id.line);
        TextView setup = (TextView) view.findViewById(R.id.setup_bt);

        TableRow tr_device_rssi = (TableRow) view.findViewById(R.id.tr_device_rssi);
        TextView model_lbl = (TextView) view.findViewById(R.id.model_label);
        TextView signal_lbl = (TextView) view.findViewById(R.id.signal_label);


        model_lbl.setTypeface(ConnectionActivity.universe_55);
        model_lbl.setTextSize(10);
        signal_lbl.setTypeface(ConnectionActivity.universe_55);
        signal_lbl.setTextSize(10);

        speaker_name.setTypeface(ConnectionActivity.universe_55);
        speaker_name.setTextSize(14);

        name.setTypeface(ConnectionActivity.universe_55);
        // The same type string also goes into reachable, whose text later picks the speaker image.
        name.setText(AlvinorDevice.getSpeakerTypeString(mListDevices[position].getType()));

        Log.i(TAG,"Setting name to: "+AlvinorDevice.getSpeakerTypeString(mListDevices[position].getType()));
        name.setTextSize(10);
        setup.setTypeface(ConnectionActivity.universe_55);
        setup.setTextSize(12);
        String speakertext = mListDevices[position].getDevice().getName().trim();

        // All-uppercase names are wider, so they are cut shorter
        if(speakertext.length()>10 && isUpperCase(speakertext)){
            speaker_name.setText(speakertext.substring(0, 10)+"..");
        } else if(speakertext.length()>13 && !isUpperCase(speakertext)){
            // Names longer than 13 characters that are not all uppercase are cut to 13 plus two
            // dots, e.g. "Braven Ready 1" (14 chars) becomes "Braven Ready ..". All-uppercase
            // names over 10 characters keep 10, e.g. "BRAVENREADY" becomes "BRAVENREAD..". A space
            // or digit makes a name count as not uppercase.
            speaker_name.setText(speakertext.substring(0, 13)+"..");
        }else{
            speaker_name.setText(speakertext);
        }

        Log.v("TAG", "getSpeakerTypeString = " + AlvinorDevice.getSpeakerTypeString(mListDevices[position].getType()));
        reachable.setText(AlvinorDevice.getSpeakerTypeString(mListDevices[position].getType()));

        rssi_val = mListDevices[position].getRssi();

        // Bands: 0 to -60 gives four bars, down to -70 three, to -80 two, to -90 one, below -90
        // none. Any positive value falls through to the unknown icon. For example, -65 shows
        // ic_signal_3.
        if (-60 <= rssi_val && rssi_val <= 0) {
            rssi.setImageResource(R.drawable.ic_signal_4);
        } else if (-70 <= rssi_val && rssi_val < -60) {
            rssi.setImageResource(R.drawable.ic_signal_3);
        } else if (-80 <= rssi_val && rssi_val < -70) {
            rssi.setImageResource(R.drawable.ic_signal_2);
        } else if (-90 <= rssi_val && rssi_val < -80) {
            rssi.setImageResource(R.drawable.ic_signal_1);
        } else if (rssi_val < -90) {
            rssi.setImageResource(R.drawable.ic_signal_0);
        } else {
            rssi.setImageResource(R.drawable.ic_signal_unknown);
        }


        // The setup label, line, arrow and signal row are made visible only off the first device
        // screen. Both branches pick the same image: "Ready Elite" uses the Ready Pro icon, and
        // any other type keeps the layout's image.
        if (mListDevices.length >= 1 && !IntroductionActivity.isOnFirstDeviceScreen) {
            Log.v("size", "small");
            setup.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            arrow_iv.setVisibility(View.VISIBLE);
            tr_device_rssi.setVisibility(View.VISIBLE);
            if (reachable.getText().toString().equalsIgnoreCase("Ready Pro")) {
                speakerimg.setImageResource(R.drawable.ready_pro_setup_view_icon);
            } else if (reachable.getText().toString().equalsIgnoreCase("Ready Prime")) {
                speakerimg.setImageResource(R.drawable.ready_prime_setup_view_icon);
            } else if (reachable.getText().toString().equalsIgnoreCase("Ready Elite")) {
                speakerimg.setImageResource(R.drawable.ready_pro_setup_view_icon);

            }

        } else {
            if (reachable.getText().toString().equalsIgnoreCase("Ready Pro")) {
                speakerimg.setImageResource(R.drawable.ready_pro_setup_view_icon);
            } else if (reachable.getText().toString().equalsIgnoreCase("Ready Prime")) {
                speakerimg.setImageResource(R.drawable.ready_prime_setup_view_icon);
            } else if (reachable.getText().toString().equalsIgnoreCase("Ready Elite")) {
                speakerimg.setImageResource(R.drawable.ready_pro_setup_view_icon);

            }
        }

        // The dot is only touched when the adapter is enabled, the row is not the selected one,
        // and connected_name is set. Otherwise it keeps its layout default. The match uses the
        // untrimmed name with exact case.
        if (mEnabled && position != mSelectedItem && connected_name != null) {
            if (mListDevices[position].getDevice().getName().equals(connected_name)) {
                dot_img.setVisibility(View.VISIBLE);
            } else {
                dot_img.setVisibility(View.INVISIBLE);
            }


        }


        // Clicks only reach gridSetupClick when the context is a ConnectionActivity. This listener
        // does not call onClickItem.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContext instanceof ConnectionActivity) {
                    ((ConnectionActivity) mContext).gridSetupClick(position);
                }
            }
        });

        return view;
    }


    /**
     * The array follows the set's iteration order. mSelectedItem is left as is, so afterwards it
     * indexes the new array.
     */
    public void setListDevices(Set<AlvinorDevice> listDevices, String connectedName) {
        connected_name = connectedName;
        mListDevices = listDevices.toArray(new AlvinorDevice[listDevices.size()]);
        notifyDataSetChanged();
    }

    /**
     * Does the same as setListDevices: it replaces the array and connected name and redraws.
     */
    public void setListDevicesFirst(Set<AlvinorDevice> listDevices, String connectedName) {

        connected_name = connectedName;
        mListDevices = listDevices.toArray(new AlvinorDevice[listDevices.size()]);
        notifyDataSetChanged();
    }

    /**
     * With no valid selection this falls back to ConnectionActivity.speakerIndex. For example, an
     * index of 2 gives the third device, while a negative index returns null.
     */
    public BluetoothDevice getSelectedItem() {
        BluetoothDevice device = null;
        if (hasSelection()) {
            device = mListDevices[mSelectedItem].getDevice();
        } else if (ConnectionActivity.speakerIndex == 0) {
            device = mListDevices[0].getDevice();
        } else if (ConnectionActivity.speakerIndex > 0) {
            device = mListDevices[ConnectionActivity.speakerIndex].getDevice();
        }
        return device;
    }

    public boolean hasSelection() {
        return (mSelectedItem >= 0 && mSelectedItem < mListDevices.length);
    }

    public void setEnabled(boolean isEnabled) {
        mEnabled = isEnabled;
        notifyDataSetChanged();
    }

    /**
     * While disabled, clicks are dropped. Otherwise the position is stored, the grid redrawn and
     * the listener told whether the connect button caused the click. The non-connect branch may
     * notify twice.
     */
    public void onClickItem(int itemPosition, boolean isConnectButtonClicked) {
        Log.v("check", "position:" + itemPosition + " disconnect:" + isConnectButtonClicked);
        if (mEnabled) {
            if (isConnectButtonClicked) {
                mSelectedItem = itemPosition;
                notifyDataSetChanged();

                mListAdapterListener.onDeviceItemSelected(true);

            } else {
                if (mSelectedItem != itemPosition) {
                    mSelectedItem = itemPosition;
                    notifyDataSetChanged();
                }
                notifyDataSetChanged();
                mListAdapterListener.onDeviceItemSelected(false);
            }
        }


    }

    public interface IViewHolder {
        public void onClickItem(int position, boolean isConnectButtonClicked);
    }


    /**
     * Returns true for an empty string. Any character that is not an uppercase letter, such as a
     * space or digit, gives false.
     */
    public static boolean isUpperCase(String s)
    {
        for (int i=0; i<s.length(); i++)
        {
            if (!Character.isUpperCase(s.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Receives onClickItem's results, with true when the connect button was clicked.
     */
    public interface IListAdapterListener {
        public void onDeviceItemSelected(boolean isConectButtonClicked);
    }
}
