/*
 * Lists every tweet held by the hosting SocialActivity. It reuses the Facebook fragment's layout
 * for the list and the summary page's Twitter row layout. Each row shows the tweet text and its
 * creation time rewritten into a long date. Tapping a row opens ShareActivity with the tweet text
 * only. The date formatters are created in onCreateView before the adapter is set, and every row
 * shares them.
 */
package com.alvinor.bravenoutdoor.fragments.social;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.activities.sidemenu.SocialActivity;
import com.alvinor.bravenoutdoor.activities.social.ShareActivity;
import com.alvinor.bravenoutdoor.model.twitter.TwitterSub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TwitterFragment extends Fragment {

    private ListView listview;
    private SimpleDateFormat formatrecived, formatwanted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This layout must contain a ListView with the id listview, which initView looks up.
        View view = inflater.inflate(R.layout.fragment_fb, container, false);

        // The input pattern is day name, month name, day of month, time, numeric offset and year,
        // separated by spaces. The feed's names are English, whatever the device's locale.
        formatrecived = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        // The output shape matches the Facebook list: day name, full month name, two-digit day and
        // year, all in the default locale.
        formatwanted = new SimpleDateFormat("EEEE, MMMM dd, yyyy");

        initView(view);

        return view;
    }

    private void initView(View view) {
        listview = (ListView) view.findViewById(R.id.listview);
        // The adapter copies the host's list once, so tweets that arrive later are not shown.
        listview.setAdapter(new MyAdapter(((SocialActivity) getActivity()).twitterSubList));
    }

    private class MyAdapter extends BaseAdapter {

        List<TwitterSub> twitterSubList = new ArrayList<TwitterSub>();


        public MyAdapter(List<TwitterSub> twitterSubList) {
            this.twitterSubList.clear();
            this.twitterSubList.addAll(twitterSubList);
        }

        @Override
        public int getCount() {
            return twitterSubList.size();
        }

        @Override
        public Object getItem(int i) {
            return twitterSubList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            // A recycled row has its text, font, date and listener replaced below.
            if (convertView == null)
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.twitter_item_layout, null);

            TextView title = SocialActivity.ViewHolderPattern.get(convertView, R.id.title);
            TextView text = SocialActivity.ViewHolderPattern.get(convertView, R.id.text);
            text.setText(twitterSubList.get(i).getText());

            final String fontPath1 = "fonts/helvetica.ttf";
            // The font is loaded from the assets again each time a row is bound.
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), fontPath1);
            title.setTypeface(tf);
            text.setTypeface(tf);
            // Only a ParseException is caught. In that case the raw creation string is shown in
            // place of the formatted date.
            try {
                Date date = formatrecived.parse(twitterSubList.get(i).getCreatedAt());
                String newDateStr = formatwanted.format(date);
                title.setText(newDateStr);
            } catch (ParseException e) {
                title.setText(twitterSubList.get(i).getCreatedAt());
                e.printStackTrace();
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ShareActivity.class);
                    // The captured index selects the tweet from the adapter's copy, so the text
                    // shared is the tweet text rather than the formatted date.
                    intent.putExtra("TEXT", twitterSubList.get(i).getText());
                    startActivity(intent);
                }
            });


            return convertView;
        }
    }
}
