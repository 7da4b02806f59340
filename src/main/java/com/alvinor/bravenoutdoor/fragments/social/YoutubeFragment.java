/*
 * Shows the YouTube videos held by the hosting SocialActivity as a list and opens the player for a
 * tapped row. The host must be a SocialActivity whose youtubeSubList is filled before this view is
 * created, because the adapter copies the list once and never sees later changes. Each row binds a
 * title, a description, a thumbnail fetched by Picasso, and a loading spinner that turns into a
 * play icon. A tapped row hands its video id to YoutubeActivity through a static field.
 */
package com.alvinor.bravenoutdoor.fragments.social;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.activities.sidemenu.SocialActivity;
import com.alvinor.bravenoutdoor.activities.social.YoutubeActivity;
import com.alvinor.bravenoutdoor.model.youtube.YoutubeSub;
import com.alvinor.bravenoutdoor.utils.Application_holder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Full list of YouTube videos from the hosting SocialActivity. Like TwitterFragment it reuses the
 * Facebook list layout; tapping a row plays that video in YoutubeActivity.
 */
public class YoutubeFragment extends Fragment {

    private ListView listview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fb, container, false);

        initView(view);

        return view;
    }

    private void initView(View view) {
        listview = (ListView) view.findViewById(R.id.listview);
        // The cast fails if the fragment sits in any other activity.
        listview.setAdapter(new MyAdapter(((SocialActivity) getActivity()).youtubeSubList));
    }

    /**
     * The adapter keeps its own copy of the list, taken when it is built.
     */
    private class MyAdapter extends BaseAdapter {

        List<YoutubeSub> youtubeSubList = new ArrayList<YoutubeSub>();

        public MyAdapter(List<YoutubeSub> youtubeSubList) {
            this.youtubeSubList.clear();
            this.youtubeSubList.addAll(youtubeSubList);
        }

        @Override
        public int getCount() {
            return youtubeSubList.size();
        }

        @Override
        public Object getItem(int i) {
            return youtubeSubList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so rows cannot be told apart by id.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {

            // Rows are inflated once and then recycled; the texts, spinner and click listener
            // below are bound again on every call.
            if (convertView == null)
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.youtube_item_layout, null);

            TextView youtube_title_tv = SocialActivity.ViewHolderPattern.get(convertView, R.id.youtube_title_tv);
            TextView youtube_text_tv = SocialActivity.ViewHolderPattern.get(convertView, R.id.youtube_text_tv);

            youtube_title_tv.setText(youtubeSubList.get(position).getSnippet().getTitle());
            youtube_text_tv.setText(youtubeSubList.get(position).getSnippet().getDescription());

            final String fontPath1 = "fonts/helvetica.ttf";
            // The typeface is loaded from the assets each time a row is bound.
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), fontPath1);
            youtube_title_tv.setTypeface(tf);
            youtube_text_tv.setTypeface(tf);

            ImageView thumbnail_iv = SocialActivity.ViewHolderPattern.get(convertView, R.id.thumbnail_iv);
            final ImageView loading_img = SocialActivity.ViewHolderPattern.get(convertView, R.id.loading_img);
            // Reset to the spinner on every bind, so a recycled row does not keep the play icon
            // until its own thumbnail loads.
            loading_img.setImageResource(R.drawable.progress_animation);

            try {
                // Only the high-quality thumbnail URL is used, trimmed of surrounding spaces. If a
                // link in the getter chain is missing or Picasso rejects the URL, the exception is
                // caught and the row keeps its text and spinner.
                Picasso.with(getActivity()).load(youtubeSubList.get(position).getSnippet().getThumbnails().getHigh().getUrl().trim()).into(thumbnail_iv, new Callback() {
                    @Override
                    public void onSuccess() {
                        // As on the dashboard, the spinner slot becomes the play icon.
                        loading_img.setImageResource(R.drawable.youtube_play_icon);
                    }

                    @Override
                    public void onError() {
                        // On a failed load the spinner stays and no play icon appears.
                        Log.v("Picasso", "Error Loading IPA");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The video id goes through Application_holder.YOUTUBE_VIDEO_CODE, as on the
            // dashboard.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is set anew on each bind, so a recycled row always opens its
                    // current video; the id is trimmed before use.
                    Application_holder.YOUTUBE_VIDEO_CODE = youtubeSubList.get(position).getId().getVideoId().trim();
                    startActivity(new Intent(getActivity(), YoutubeActivity.class));
                }
            });

            return convertView;
        }
    }
}
