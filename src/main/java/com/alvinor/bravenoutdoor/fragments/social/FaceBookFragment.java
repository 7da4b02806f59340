/*
 * Lists every Facebook post held by the hosting SocialActivity in a ListView and reuses the row
 * layout of the summary page. Each row shows a reformatted date, the message or the name, and a
 * picture that loads while a spinner is shown. Tapping a row opens ShareActivity with that post's
 * text and picture address. The two date formatters are created in onCreateView before the adapter
 * exists, and all rows share them.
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
import com.alvinor.bravenoutdoor.activities.social.ShareActivity;
import com.alvinor.bravenoutdoor.model.facebook.FaceBookSub;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FaceBookFragment extends Fragment {

    private ListView listview;
    private SimpleDateFormat formatrecived, formatwanted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fb, container, false);
        // The 'Z' pattern letter parses a numeric offset such as +0000 right after the seconds.
        formatrecived = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // Rebuilds the date as day name, full month name, two-digit day and year, matching the
        // header of the summary page.
        formatwanted = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
        initView(view);

        return view;
    }

    private void initView(View view) {
        listview = (ListView) view.findViewById(R.id.listview);

        // The adapter copies the host's list when it is built, so posts that arrive later need a
        // new adapter.
        listview.setAdapter(new MyAdapter(((SocialActivity) getActivity()).fbSubList));


    }

    private class MyAdapter extends BaseAdapter {

        List<FaceBookSub> fbSubList = new ArrayList<FaceBookSub>();
        /**
         * One field shared by all rows. It holds the text of whichever row was bound last.
         */
        private String text_str = "";

        public MyAdapter(List<FaceBookSub> fbSubList) {
            this.fbSubList.clear();
            this.fbSubList.addAll(fbSubList);
        }

        @Override
        public int getCount() {
            return fbSubList.size();
        }

        @Override
        public Object getItem(int i) {
            return fbSubList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so the ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {

            // Reuses a recycled row when the list offers one. Every field below is therefore set
            // again for each position.
            if (convertView == null)
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fb_item_layout, null);

            TextView date_tv = SocialActivity.ViewHolderPattern.get(convertView, R.id.date);
            final TextView text = SocialActivity.ViewHolderPattern.get(convertView, R.id.text);


            final String fontPath1 = "fonts/helvetica.ttf";
            // The font is loaded from the assets again on every getView call.
            final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), fontPath1);

            date_tv.setTypeface(tf);
            text.setTypeface(tf);

            // If the parse fails, for example because the time is missing or in another shape, the
            // catch shows the raw string instead.
            try {
                Date date = formatrecived.parse(fbSubList.get(position).getUpdatedTime());
                String newDateStr = formatwanted.format(date);
                date_tv.setText(newDateStr);
            } catch (Exception e) {
                date_tv.setText(fbSubList.get(position).getUpdatedTime());
                e.printStackTrace();
            }

            if(fbSubList.get(position).getMessage() != null) {
                text_str = fbSubList.get(position).getMessage().toString();
            }else {
                text_str = fbSubList.get(position).getName().toString();
            }

            text.setText(text_str);


            final ImageView imageView = SocialActivity.ViewHolderPattern.get(convertView, R.id.imageView);
            final ImageView loading_imageView = SocialActivity.ViewHolderPattern.get(convertView, R.id.loading_imageView);
            loading_imageView.setImageResource(R.drawable.progress_animation);
            // A recycled row may have hidden its spinner for an earlier post, so it is shown again
            // here.
            loading_imageView.setVisibility(View.VISIBLE);

            try {
                Picasso.with(getActivity()).load(fbSubList.get(position).getFullPicture().trim()).into(imageView, new Callback() {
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
                // No picture: a recycled row drops the earlier post's picture and its pending load.
                Picasso.with(getActivity()).load((String) null).into(imageView);
                e.printStackTrace();
            }


            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // This is worked out again at click time because text_str may by now hold
                    // another row's text.
                    if(fbSubList.get(position).getMessage() != null) {
                        text_str = fbSubList.get(position).getMessage().toString();
                    }else {
                        text_str = fbSubList.get(position).getName().toString();
                    }

                    Intent intent = new Intent(getActivity(), ShareActivity.class);
                    intent.putExtra("TEXT", text_str);
                    intent.putExtra("URL", fbSubList.get(position).getFullPicture());
                    startActivity(intent);
                }
            });

            return convertView;

        }
    }
}
