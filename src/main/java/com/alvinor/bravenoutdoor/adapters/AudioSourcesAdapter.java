/*
 * Shows a list of audio source names taken from a string array, one row per name, with a volume
 * mark on the row whose name equals MainActivity.current_audio_source. No mark is shown anywhere
 * when that value is "No Audio Source" in any case. Each row is built from scratch, and the
 * divider under the last row is hidden.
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

public class AudioSourcesAdapter extends BaseAdapter {
	String [] result;
	Context context;

	
	private LayoutInflater inflater=null;
	public AudioSourcesAdapter(Context mSpeakerListActivity, String[] prgmNameList) {
		result = prgmNameList;
		context=mSpeakerListActivity;
		inflater = ( LayoutInflater )context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	@Override
	public int getCount() {
		return result.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself as an Integer, not the name at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class Holder
	{
		TextView tv;
		ImageView tv1,img;
		View view12;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder=new Holder();
		View rowView;
		// A new row is inflated on every call and convertView is ignored, so the Holder is never
		// stored or reused.
		rowView = inflater.inflate(R.layout.customlist_item, null);
		holder.tv=(TextView) rowView.findViewById(R.id.text_name);
		holder.tv1=(ImageView) rowView.findViewById(R.id.click_mark);
		holder.img=(ImageView) rowView.findViewById(R.id.icon);
		holder.view12=rowView.findViewById(R.id.view12);
		holder.tv.setText(result[position]);

		holder.tv.setTypeface(ConnectionActivity.universe_55);
		holder.tv.setTextSize(14);
		// Only the last row hides its divider, e.g. with three names position 2. INVISIBLE keeps
		// the divider's space in the layout.
		if (position == result.length-1) {
			holder.view12.setVisibility(View.INVISIBLE);
		}else{
			holder.view12.setVisibility(View.VISIBLE);
		}
		holder.img.setVisibility(View.INVISIBLE);
		holder.tv1.setImageResource(R.drawable.volume_icon);
		holder.tv1.setVisibility(View.INVISIBLE);
		
		// The sentinel check ignores case, but the row match uses exact equals, so a source of
		// "aux" does not mark a row named "AUX".
		if (!MainActivity.current_audio_source.equalsIgnoreCase("No Audio Source")) {

			if (MainActivity.current_audio_source.equals(result[position])) {
				holder.tv1.setVisibility(View.VISIBLE);
			} else {
				holder.tv1.setVisibility(View.INVISIBLE);
			}

		} else {
			holder.tv1.setVisibility(View.INVISIBLE);
		}

		return rowView;
	}

}
