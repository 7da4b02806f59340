/*
 * Binds one row of a device list and reports row taps to an IViewHolder callback. The constructor
 * looks up the row's name, address, tick, connected, type and signal-strength views once, so
 * whoever binds data can set them directly. Each tap on the row goes through onClick, which passes
 * the adapter position and whether the row was showing as connected.
 */
package com.alvinor.bravenoutdoor.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;

public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final IViewHolder mListener;

    public final TextView mTextViewDeviceName;
    public final TextView mTextViewDeviceAddress;
    public final ImageView mImageViewTick;
    public final TextView mTextViewConnected;
    public final TextView mTextViewDeviceType;
    public final TextView mTextViewDeviceRssi;

    public DeviceViewHolder(View itemView, IViewHolder listener) {
        super(itemView);
        mTextViewDeviceName = (TextView) itemView.findViewById(R.id.tv_device_name);
        mTextViewDeviceAddress = (TextView) itemView.findViewById(R.id.tv_device_address);
        mImageViewTick = (ImageView) itemView.findViewById(R.id.iv_item_selected);
        mTextViewConnected = (TextView) itemView.findViewById(R.id.connected);
        mTextViewDeviceType = (TextView) itemView.findViewById(R.id.tv_device_type);
        mTextViewDeviceRssi =(TextView) itemView.findViewById(R.id.tv_device_rssi);

        mListener = listener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The visible "connected" label decides the flag. A tap on a connected row hides that
        // label and reports true. Any other tap reports false and leaves the label alone.
        if(mTextViewConnected.getVisibility() == View.VISIBLE){
            mTextViewConnected.setVisibility(View.GONE);
            mListener.onClickItem(getPosition(), true);
        }else {

            mListener.onClickItem(getPosition(), false);
        }

    }

    /**
     * Implemented by the code that receives row taps and acts on the device at that position.
     */
    public interface IViewHolder{
        void onClickItem(int position, boolean isConnected);
    }
}
