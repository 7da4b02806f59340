/*
 * Builds a summary page that shows up to two of the latest items from each of four feeds:
 * Facebook, Twitter, Instagram and YouTube. It reads the four lists from the hosting
 * SocialActivity when the view is created, so the host must be a SocialActivity and the lists must
 * be filled before this fragment's view is built. Each section method clears its container and
 * inflates one row layout per item. Tapping a row's picture, tweet text or video area opens
 * ShareActivity with a TEXT extra and an optional URL extra, or opens YoutubeActivity. The
 * typeface loaded in initView is shared by every section.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.activities.sidemenu.SocialActivity;
import com.alvinor.bravenoutdoor.activities.social.ShareActivity;
import com.alvinor.bravenoutdoor.activities.social.YoutubeActivity;
import com.alvinor.bravenoutdoor.model.facebook.FaceBookSub;
import com.alvinor.bravenoutdoor.model.instagram.InstagramSub;
import com.alvinor.bravenoutdoor.model.twitter.TwitterSub;
import com.alvinor.bravenoutdoor.model.youtube.YoutubeSub;
import com.alvinor.bravenoutdoor.utils.Application_holder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AllFragment extends Fragment {
    private TextView date_txt, title, title1, title2, title3, whats_happening_tv;
    private LinearLayout facebook_ll, twitter_ll, instagram_ll, youtube_ll;
    /**
     * initView loads this before it calls the section builders, which apply it to their rows, so
     * the loading must stay ahead of those calls.
     */
    private Typeface tf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_all, container, false);

        initView(view);

        return view;
    }

    private void initView(View view) {
        date_txt = (TextView) view.findViewById(R.id.date_txt);
        title = (TextView) view.findViewById(R.id.title);
        title2 = (TextView) view.findViewById(R.id.title2);
        title3 = (TextView) view.findViewById(R.id.title3);
        title1 = (TextView) view.findViewById(R.id.title1);
        whats_happening_tv = (TextView) view.findViewById(R.id.whats_happening_tv);

        facebook_ll = (LinearLayout) view.findViewById(R.id.facebook_ll);
        twitter_ll = (LinearLayout) view.findViewById(R.id.twitter_ll);
        instagram_ll = (LinearLayout) view.findViewById(R.id.instagram_ll);
        youtube_ll = (LinearLayout) view.findViewById(R.id.youtube_ll);

        String fontPath1 = "fonts/helvetica.ttf";
        tf = Typeface.createFromAsset(getActivity().getAssets(), fontPath1);
        title.setTypeface(tf);
        title1.setTypeface(tf);
        title2.setTypeface(tf);
        title3.setTypeface(tf);
        whats_happening_tv.setTypeface(tf);

        title.setText("@ALVINOR");
        title2.setText("@ALVINOR");

        // The header reads as the day name, a comma, then the full month name, the two-digit day
        // and the four-digit year. Both formatters use the device's default locale, and each one
        // reads the clock on its own.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
        String currentDate = sdf.format(calendar.getTime());

        SimpleDateFormat sdf_ = new SimpleDateFormat("EEEE");
        Date date = new Date();
        String dayName = sdf_.format(date);

        date_txt.setText(dayName + ", " + currentDate);
        date_txt.setTypeface(tf);

        // Each cast fails if the host activity is not a SocialActivity. The lists are read only
        // here, so later changes to them show up only when the view is created again.
        addViewsToFacebookLayout(((SocialActivity) getActivity()).fbSubList);
        addViewsToTwitterLayout(((SocialActivity) getActivity()).twitterSubList);
        addViewsToInstagramLayout(((SocialActivity) getActivity()).instagramSubList);
        addViewsToYoutubeLayout(((SocialActivity) getActivity()).youtubeSubList);

    }

    private void addViewsToFacebookLayout(final List<FaceBookSub> fbSubList) {

        // Empties the container so it ends up holding only the rows built below.
        facebook_ll.removeAllViews();

        // Always builds two rows. If there are fewer than two posts, get throws inside the try
        // blocks below, and the extra row is left with blank text and no picture.
        for (int j = 0; j < 2; j++) {

            // A final copy lets the click listener and the image callback capture this row's
            // index.
            final int i = j;

            View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fb_item_layout, null);

            TextView date = SocialActivity.ViewHolderPattern.get(convertView, R.id.date);
            final TextView text = SocialActivity.ViewHolderPattern.get(convertView, R.id.text);

            date.setTypeface(tf);
            text.setTypeface(tf);

            try {
                date.setText(fbSubList.get(i).getCreatedTime());
            } catch (Exception e) {
            }

            // The date is filled in but hidden, so the summary row shows only the text and the
            // picture.
            date.setVisibility(View.GONE);

            try {
                // The post's message is shown when it has one; otherwise the post's name is used.
                if(fbSubList.get(i).getMessage() != null) {
                    text.setText(fbSubList.get(i).getMessage());
                }else {
                    text.setText(fbSubList.get(i).getName());
                }
            } catch (Exception e) {
            }

            final ImageView imageView = SocialActivity.ViewHolderPattern.get(convertView, R.id.imageView);
            final ImageView loading_imageView = SocialActivity.ViewHolderPattern.get(convertView, R.id.loading_imageView);
            // The spinner stays until onSuccess hides it. On a load error it keeps showing.
            loading_imageView.setImageResource(R.drawable.progress_animation);

            try {
                // A missing picture address throws here and lands in the catch, which leaves the
                // spinner in place.
                Picasso.with(getActivity()).load(fbSubList.get(i).getFullPicture().trim()).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        loading_imageView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        Log.v("Picasso", "Error Loading IPA");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // TEXT uses the same message-or-name choice as the row. URL gets the picture
                    // address without trimming.
                    Intent intent = new Intent(getActivity(), ShareActivity.class);
                    if(fbSubList.get(i).getMessage() != null) {
                        intent.putExtra("TEXT", fbSubList.get(i).getMessage());
                    }else {
                        intent.putExtra("TEXT", fbSubList.get(i).getName());
                    }

                    intent.putExtra("URL", fbSubList.get(i).getFullPicture());
                    startActivity(intent);
                }
            });

            facebook_ll.addView(convertView);
        }
    }

    /**
     * Builds the Twitter section in the same way: two rows, filled only where a tweet exists.
     */
    private void addViewsToTwitterLayout(List<TwitterSub> twitterSubList) {
        twitter_ll.removeAllViews();

        for (int i = 0; i < 2; i++) {

            View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.twitter_item_layout, null);

            TextView title = SocialActivity.ViewHolderPattern.get(convertView, R.id.title);
            final TextView text = SocialActivity.ViewHolderPattern.get(convertView, R.id.text);

            // The size check leaves the text of spare rows empty, but those rows are still added.
            if (twitterSubList.size() > i) {
                title.setText(twitterSubList.get(i).getCreatedAt());
                text.setText(twitterSubList.get(i).getText());
            }

            // The creation time is stored but hidden, as in the Facebook section.
            title.setVisibility(View.GONE);

            text.setTypeface(tf);

            // The tap shares whatever text the view shows, which is an empty string on a spare
            // row.
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(), ShareActivity.class);
                    intent.putExtra("TEXT", text.getText());
                    startActivity(intent);
                }
            });

            twitter_ll.addView(convertView);
        }
    }

    private void addViewsToInstagramLayout(List<InstagramSub> instagramSubList) {

        instagram_ll.removeAllViews();

        // Show at most the first two posts
        List<InstagramSub> instagramList = new ArrayList<InstagramSub>();
        instagramList.clear();
        // Copies at most two posts. With three posts, i=0 is added, then i=1 is added and the loop
        // breaks. With one post, the loop ends after i=0.
        for (int i = 0; i < instagramSubList.size(); i++) {
            instagramList.add(instagramSubList.get(i));
            if (i == 1) {
                break;
            }
        }

        // Unlike the other sections, the number of rows here equals the number of copied posts (0
        // to 2), so an empty feed shows no rows.
        for (int j = 0; j < instagramList.size(); j++) {
            final int i = j;

            View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.instagram_item_layout, null);

            final ImageView imageView = SocialActivity.ViewHolderPattern.get(convertView, R.id.imageView);
            final ImageView loading_imageView = SocialActivity.ViewHolderPattern.get(convertView, R.id.loading_imageView);
            loading_imageView.setImageResource(R.drawable.progress_animation);

            try {
                // A null anywhere along this chain of getters goes to the catch, which leaves the
                // spinner showing.
                Picasso.with(getActivity()).load(instagramList.get(i).getImages().getStandardResolution().getUrl().trim()).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        loading_imageView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        Log.v("Picasso", "Error Loading IPA");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(), ShareActivity.class);
                    // Shares the caption text together with the trimmed standard-resolution
                    // address.
                    intent.putExtra("TEXT", instagramList.get(i).getCaption().getText());
                    intent.putExtra("URL", instagramList.get(i).getImages().getStandardResolution().getUrl().trim());
                    startActivity(intent);
                }
            });

            instagram_ll.addView(convertView);
        }
    }

    private void addViewsToYoutubeLayout(final List<YoutubeSub> youtubeSubList) {
        youtube_ll.removeAllViews();

        // Always builds two rows, as the Facebook and Twitter sections do.
        for (int j = 0; j < 2; j++) {
            final int i = j;

            View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.youtube_item_layout, null);

            TextView youtube_title_tv = SocialActivity.ViewHolderPattern.get(convertView, R.id.youtube_title_tv);
            TextView youtube_text_tv = SocialActivity.ViewHolderPattern.get(convertView, R.id.youtube_text_tv);

            // Titles and descriptions are set only for existing videos. For a spare row, get
            // throws in the thumbnail block below, so that row shows no thumbnail.
            if (youtubeSubList.size() > i) {

                youtube_title_tv.setText(youtubeSubList.get(i).getSnippet().getTitle());
                youtube_text_tv.setText(youtubeSubList.get(i).getSnippet().getDescription());

            }

            youtube_title_tv.setTypeface(tf);
            youtube_text_tv.setTypeface(tf);

            try {
                ImageView thumbnail_iv = SocialActivity.ViewHolderPattern.get(convertView, R.id.thumbnail_iv);
                final ImageView loading_img = SocialActivity.ViewHolderPattern.get(convertView, R.id.loading_img);
                loading_img.setImageResource(R.drawable.progress_animation);

                // When the load succeeds, the spinner's slot is swapped for a play icon rather
                // than hidden.
                Picasso.with(getActivity()).load(youtubeSubList.get(i).getSnippet().getThumbnails().getHigh().getUrl().trim()).into(thumbnail_iv, new Callback() {
                    @Override
                    public void onSuccess() {
                        loading_img.setImageResource(R.drawable.youtube_play_icon);
                    }

                    @Override
                    public void onError() {
                        Log.v("Picasso", "Error Loading IPA");
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                // The whole video area is the click target. The listener is attached even on a
                // spare row.
                RelativeLayout video_rl = SocialActivity.ViewHolderPattern.get(convertView, R.id.video_rl);
                video_rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The Intent below carries no extras, so the video id reaches
                        // YoutubeActivity only through this static field. It must be set before
                        // startActivity.
                        Application_holder.YOUTUBE_VIDEO_CODE = youtubeSubList.get(i).getId().getVideoId().trim();

                        startActivity(new Intent(getActivity(), YoutubeActivity.class));

                    }
                });
            } catch (Exception e) {
            }

            youtube_ll.addView(convertView);

        }
    }

}
