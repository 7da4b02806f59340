/*
 * Shows every Instagram post held by the hosting SocialActivity as a grid of pictures. Each cell
 * loads the standard-resolution image while a spinner is shown. Tapping a cell opens ShareActivity
 * with the caption and the picture address. The adapter works on its own copy of the host's list,
 * taken once when initView runs.
 */
package com.alvinor.bravenoutdoor.fragments.social;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.activities.sidemenu.SocialActivity;
import com.alvinor.bravenoutdoor.activities.social.ShareActivity;
import com.alvinor.bravenoutdoor.model.instagram.InstagramSub;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class InstagramFragment extends Fragment {

    private GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_instagram, container, false);

        initView(view);

        return view;

    }

    private void initView(View view) {
        gridView = (GridView) view.findViewById(R.id.gridView);
        // The cast assumes the host is a SocialActivity. The list is read only at this point.
        gridView.setAdapter(new MyAdapter(((SocialActivity) getActivity()).instagramSubList));
    }

    private class MyAdapter extends BaseAdapter {

        /**
         * Filled by the constructor. Adding to or removing from the host's list later does not
         * change the grid.
         */
        List<InstagramSub> instagramSubList = new ArrayList<InstagramSub>();

        public MyAdapter(List<InstagramSub> instagramSubList) {
            this.instagramSubList.clear();
            this.instagramSubList.addAll(instagramSubList);
        }

        @Override
        public int getCount() {
            return instagramSubList.size();
        }

        @Override
        public Object getItem(int i) {
            return instagramSubList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every cell reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {

            // Cells are recycled, so the spinner image and its visibility are set again for every
            // position.
            if (convertView == null)
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.instagram_item_layout, null);

            final ImageView imageView = SocialActivity.ViewHolderPattern.get(convertView, R.id.imageView);
            final ImageView loading_imageView = SocialActivity.ViewHolderPattern.get(convertView, R.id.loading_imageView);
            loading_imageView.setImageResource(R.drawable.progress_animation);
            loading_imageView.setVisibility(View.VISIBLE);

            try {
                // A null image, resolution or URL throws here and goes to the catch below, which
                // clears the cell.
                Picasso.with(getActivity()).load(instagramSubList.get(position).getImages().getStandardResolution().getUrl().trim()).into(imageView, new Callback() {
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

            // The whole cell is the click target. TEXT is the caption text and URL is the trimmed
            // standard-resolution address.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(), ShareActivity.class);
                    intent.putExtra("TEXT", instagramSubList.get(position).getCaption().getText());
                    intent.putExtra("URL", instagramSubList.get(position).getImages().getStandardResolution().getUrl().trim());
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }
}
