/*
 * Supplies the rows of a side menu, each a label and an icon read from two parallel arrays at the
 * same index. The two-argument constructor swaps in the six-row connection menu when its context
 * is a ConnectionActivity. Otherwise the five-row list is used. Each row is inflated anew with a
 * font loaded from assets.
 */
package com.alvinor.bravenoutdoor.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.activities.ConnectionActivity;

public class MenuListViewAdapter extends BaseAdapter {

    Context mContext;

    /**
     * Defaults to 100 and is set by the two-argument constructor, but getView does not read it.
     */
    int index = 100;

    String[] menuItems = {"Control", "Store Locator", "About Us", "Social", "Restore Defaults"};

    /**
     * Matched to menuItems by index, so "About Us" gets help_icon and "Restore Defaults" gets
     * about_icon.
     */
    int[] images = {R.drawable.control_icon, R.drawable.store_locator_icon, R.drawable.help_icon, R.drawable.social_icon, R.drawable.about_icon};
    /**
     * The connection screen's rows, as its onAnimationEnd acts on them: 2 help, 3 about, 4 social,
     * 5 app settings.
     */
    String[] connectionMenuItems = {"Control", "Store Locator", "Help", "About Us", "Social", "Settings"};

    /**
     * Matched to connectionMenuItems by index. "Settings" reuses control_icon.
     */
    int[] connectionImages = {R.drawable.control_icon, R.drawable.store_locator_icon, R.drawable.help_icon, R.drawable.about_icon, R.drawable.social_icon, R.drawable.control_icon};
    Typeface sf_ui_regular;

    public MenuListViewAdapter(Context applicationContext) {
        this.mContext = applicationContext;
    }

    public MenuListViewAdapter(Context applicationContext, int index) {
        this.mContext = applicationContext;
        this.index = index;
        if (applicationContext instanceof ConnectionActivity) {
            menuItems = connectionMenuItems;
            images = connectionImages;
        }
    }

    @Override
    public int getCount() {
        return menuItems.length;
    }

    /**
     * getItem returns null and getItemId returns 0 for every row.
     */
    public Object getItem(int i) {

        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.custommenuitems, null);
        TextView name = (TextView) v.findViewById(R.id.categoryText);

        name.setText(menuItems[i]);

        // The font is loaded from assets again on every getView call.
        sf_ui_regular = Typeface.createFromAsset(mContext.getAssets(), "fonts/sf_ui_text_regular.otf");
        name.setTypeface(sf_ui_regular);

        name.setTextSize(17);
        ImageView icon = (ImageView) v.findViewById(R.id.categoryIcon);
        // The icon is set as the background, not as the ImageView's image.
        icon.setBackgroundResource(this.images[i]);
        return v;
    }

}
