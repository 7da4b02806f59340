/*
 * Shows social media feeds, fetching each platform's posts into public lists and swapping in the
 * matching fragment. On create, with a connection, it runs a chained preload: Facebook, then
 * Twitter, then Instagram, then YouTube. Each step is started from the previous one's response or
 * failure; the first step opens the progress dialog, and the last dismisses it and shows the
 * combined fragment. A tab tap fetches only its own platform, and only when that list is empty.
 * Offline, a toast appears and the fragment is shown with whatever the lists hold.
 */
package com.alvinor.bravenoutdoor.activities.sidemenu;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.fragments.social.AllFragment;
import com.alvinor.bravenoutdoor.fragments.social.FaceBookFragment;
import com.alvinor.bravenoutdoor.fragments.social.InstagramFragment;
import com.alvinor.bravenoutdoor.fragments.social.TwitterFragment;
import com.alvinor.bravenoutdoor.fragments.social.YoutubeFragment;
import com.alvinor.bravenoutdoor.model.facebook.FaceBookParent;
import com.alvinor.bravenoutdoor.model.facebook.FaceBookSub;
import com.alvinor.bravenoutdoor.model.instagram.InstagramParent;
import com.alvinor.bravenoutdoor.model.instagram.InstagramSub;
import com.alvinor.bravenoutdoor.model.twitter.TwitterParent;
import com.alvinor.bravenoutdoor.model.twitter.TwitterSub;
import com.alvinor.bravenoutdoor.model.youtube.YoutubeParent;
import com.alvinor.bravenoutdoor.model.youtube.YoutubeSub;
import com.alvinor.bravenoutdoor.retrofit.Api;
import com.alvinor.bravenoutdoor.retrofit.ApiExecutor;
import com.alvinor.bravenoutdoor.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class SocialActivity extends FragmentActivity implements View.OnClickListener {
    private ImageView back_img;
    private TextView title;
    private LinearLayout all_ll, instagram_ll, twitter_ll, you_tube_ll, fb_ll;
    /**
     * One result list per platform, created empty in onCreate. Each fetch clears its list when the
     * request starts and appends the items when a 200 response arrives.
     */
    public List<FaceBookSub> fbSubList;
    public List<InstagramSub> instagramSubList;
    public List<YoutubeSub> youtubeSubList;
    public List<TwitterSub> twitterSubList;
    /**
     * Created only by getFacebookFeeds. The other fetches dismiss it only when it exists and is
     * still showing, so they work whether or not it was ever opened.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social);
        // Coloring the status bar needs API 21; on older versions the default color stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }
        back_img = (ImageView) findViewById(R.id.back_img);
        title = (TextView) findViewById(R.id.title);
        String fontPath = "fonts/berthold_akzidenz_grotesk_be_bold_condensed.ttf";
        Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
        title.setTypeface(tf);
        title.setTextSize(16);
        all_ll = (LinearLayout) findViewById(R.id.all_ll);
        instagram_ll = (LinearLayout) findViewById(R.id.instagram_ll);
        twitter_ll = (LinearLayout) findViewById(R.id.twitter_ll);
        you_tube_ll = (LinearLayout) findViewById(R.id.you_tube_ll);
        fb_ll = (LinearLayout) findViewById(R.id.fb_ll);
        back_img.setOnClickListener(this);
        all_ll.setOnClickListener(this);
        instagram_ll.setOnClickListener(this);
        twitter_ll.setOnClickListener(this);
        you_tube_ll.setOnClickListener(this);
        fb_ll.setOnClickListener(this);
        twitterSubList = new ArrayList<>();
        twitterSubList.clear();
        fbSubList = new ArrayList<>();
        fbSubList.clear();
        youtubeSubList = new ArrayList<>();
        youtubeSubList.clear();
        instagramSubList = new ArrayList<>();
        instagramSubList.clear();
        // Starts on the combined tab, which matches the AllFragment the preload chain ends with.
        title.setText(getString(R.string.all));

        // Passing 0 runs the whole chain from Facebook through YouTube. Offline, the combined
        // fragment is shown right away while all lists are still empty.
        if (Utility.haveNetworkConnection(SocialActivity.this)) {
            getFacebookFeeds(0);
        } else {
            Toast.makeText(SocialActivity.this, R.string.network_connection, Toast.LENGTH_SHORT).show();
            Utility.navigationReplaceFragment(SocialActivity.this, new AllFragment(), null);
        }

    }


    @Override
    public void onClick(View view) {
        // Each tab sets the title before any fetch, so the header changes even while its data is
        // still loading.
        switch (view.getId()) {
            case R.id.back_img:
                finish();
                break;
            case R.id.all_ll:
                title.setText(getString(R.string.all));
                Utility.navigationReplaceFragment(SocialActivity.this, new AllFragment(), null);
                break;
            case R.id.instagram_ll:

                title.setText(getString(R.string.instagram));
                // An empty list triggers a fetch, so a tab whose last response was empty or failed
                // fetches again on the next tap. A filled list is shown without a network call.
                if (instagramSubList.size() == 0) {
                    if (Utility.haveNetworkConnection(SocialActivity.this)) {
                        // Passing 1 makes the callback dismiss any open dialog and show the
                        // Instagram fragment instead of continuing the chain.
                        getInstagramFeeds(1);
                    } else {
                        Toast.makeText(SocialActivity.this, R.string.network_connection, Toast.LENGTH_SHORT).show();
                        Utility.navigationReplaceFragment(SocialActivity.this, new InstagramFragment(), null);
                    }
                } else {
                    Utility.navigationReplaceFragment(SocialActivity.this, new InstagramFragment(), null);
                }
                break;
            case R.id.twitter_ll:
                title.setText(getString(R.string.twitter));
                if (twitterSubList.size() == 0) {
                    if (Utility.haveNetworkConnection(SocialActivity.this)) {
                        getTwitterFeeds(1);
                    } else {
                        Toast.makeText(SocialActivity.this, R.string.network_connection, Toast.LENGTH_SHORT).show();
                        Utility.navigationReplaceFragment(SocialActivity.this, new TwitterFragment(), null);
                    }
                } else {
                    Utility.navigationReplaceFragment(SocialActivity.this, new TwitterFragment(), null);
                }


                break;
            case R.id.you_tube_ll:
                title.setText(getString(R.string.youtube));
                if (youtubeSubList.size() == 0) {
                    if (Utility.haveNetworkConnection(SocialActivity.this)) {
                        getYoutubeFeeds(1);
                    } else {
                        Toast.makeText(SocialActivity.this, R.string.network_connection, Toast.LENGTH_SHORT).show();
                        Utility.navigationReplaceFragment(SocialActivity.this, new YoutubeFragment(), null);
                    }
                } else {
                    Utility.navigationReplaceFragment(SocialActivity.this, new YoutubeFragment(), null);
                }

                break;
            case R.id.fb_ll:
                title.setText(getString(R.string.facebook));
                if (fbSubList.size() == 0) {
                    if (Utility.haveNetworkConnection(SocialActivity.this)) {
                        // Only this tab opens a progress dialog, because getFacebookFeeds always
                        // creates one; the other tabs fetch without it.
                        getFacebookFeeds(1);
                    } else {
                        Toast.makeText(SocialActivity.this, R.string.network_connection, Toast.LENGTH_SHORT).show();
                        Utility.navigationReplaceFragment(SocialActivity.this, new FaceBookFragment(), null);
                    }
                } else {
                    Utility.navigationReplaceFragment(SocialActivity.this, new FaceBookFragment(), null);
                }


                break;
        }
    }

    /**
     * Third step of the preload chain and the Instagram tab's fetcher. The synchronized lock is
     * held only while the request is queued, not while it runs, so it does not serialize the
     * callbacks.
     */
    public synchronized void getInstagramFeeds(final int pos) {
        instagramSubList.clear();
        Api api = ApiExecutor.executeSocial();
        Call<InstagramParent> call = api.instagram_feeds();
        // Enqueues a copy of the call. When it completes, both callbacks branch on pos: 1 ends in
        // the Instagram fragment, and 0 moves on to YouTube.
        call.clone().enqueue(new retrofit2.Callback<InstagramParent>() {
            @Override
            public void onResponse(Call<InstagramParent> call, Response<InstagramParent> response) {


                // Only a 200 response is read. Any other code goes on as a failure does.
                if (response.code() == 200) {
                    Log.v("TEST", "Response " + response);
                    Log.v("TEST", "size========== " + String.valueOf(response.body()));
                    // Null or empty data adds nothing but still counts as success, so the chain
                    // goes on and the list stays empty.
                    if (response.body().getData() != null && response.body().getData().size() > 0) {
                        Log.v("TEST", "size========== " + response.body().getData().size());
                        instagramSubList.addAll(response.body().getData());
                    }

                    if (pos == 1) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Utility.navigationReplaceFragment(SocialActivity.this, new InstagramFragment(), null);
                    } else {
                        getYoutubeFeeds(0);
                    }
                } else {
                    onFailure(call, new Exception("HTTP " + response.code()));
                }

            }

            @Override
            public void onFailure(Call<InstagramParent> call, Throwable t) {
                Log.v("TAG", "Excep==" + t.toString());
                if (pos == 1) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Utility.navigationReplaceFragment(SocialActivity.this, new InstagramFragment(), null);
                } else {
                    getYoutubeFeeds(0);
                }

                if (t.toString().contains("SocketTimeoutException")) {
                }

            }
        });
    }

    /**
     * Second step of the chain. With pos 0 it continues to Instagram after either outcome; with
     * pos 1 it ends in the Twitter fragment.
     */
    public synchronized void getTwitterFeeds(final int pos) {
        twitterSubList.clear();
        Api api = ApiExecutor.executeSocial();
        Call<TwitterParent> call = api.twitter_feeds();
        call.clone().enqueue(new retrofit2.Callback<TwitterParent>() {
            @Override
            public void onResponse(Call<TwitterParent> call, Response<TwitterParent> response) {


                // Any code other than 200 is turned into an exception naming that code and passed
                // to onFailure, so it takes the same route as a network error.
                if (response.code() == 200) {
                    Log.v("TEST", "Response " + response);
                    Log.v("TEST", "size========== " + String.valueOf(response.body()));
                    Log.v("TEST", "size========== " + response.body().getStatuses().size());
                    twitterSubList.addAll(response.body().getStatuses());

                    if (pos == 1) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Utility.navigationReplaceFragment(SocialActivity.this, new TwitterFragment(), null);
                    } else {
                        getInstagramFeeds(0);
                    }
                } else {
                    onFailure(call, new Exception("HTTP " + response.code()));
                }

            }

            @Override
            public void onFailure(Call<TwitterParent> call, Throwable t) {
                Log.v("TAG", "Excep==" + t.toString());
                if (pos == 1) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Utility.navigationReplaceFragment(SocialActivity.this, new TwitterFragment(), null);
                } else {
                    getInstagramFeeds(0);
                }

                if (t.toString().contains("SocketTimeoutException")) {
                }

            }
        });
    }

    /**
     * Last step of the chain. Unlike the other fetches, both of its callbacks dismiss the dialog
     * whatever position is, since the chain ends here. Position 1 shows the YouTube fragment; any
     * other value shows the combined fragment.
     */
    public synchronized void getYoutubeFeeds(final int position) {
        youtubeSubList.clear();
        Api api = ApiExecutor.executeSocial();
        Call<YoutubeParent> call = api.youtube_feeds();
        call.clone().enqueue(new retrofit2.Callback<YoutubeParent>() {
            @Override
            public void onResponse(Call<YoutubeParent> call, Response<YoutubeParent> response) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (response.code() == 200) {
                    Log.v("TEST", "Response " + response);
                    Log.v("TEST", "size========== " + String.valueOf(response.body()));
                    Log.v("TEST", "size========== " + response.body().getItems().size());
                    youtubeSubList.addAll(response.body().getItems());
                    if (position == 1) {
                        Utility.navigationReplaceFragment(SocialActivity.this, new YoutubeFragment(), null);
                    } else {
                        Utility.navigationReplaceFragment(SocialActivity.this, new AllFragment(), null);
                    }


                } else {
                    onFailure(call, new Exception("HTTP " + response.code()));
                }

            }

            @Override
            public void onFailure(Call<YoutubeParent> call, Throwable t) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Log.v("TAG", "Excep==" + t.toString());
                if (position == 1) {
                    Utility.navigationReplaceFragment(SocialActivity.this, new YoutubeFragment(), null);
                } else {
                    Utility.navigationReplaceFragment(SocialActivity.this, new AllFragment(), null);
                }

                if (t.toString().contains("SocketTimeoutException")) {
                }

            }
        });
    }

    //facebookfeed
    public synchronized void getFacebookFeeds(final int pos) {
        // First step of the chain and the only fetch that opens the progress dialog. The dialog
        // cannot be cancelled, so it stays until a callback dismisses it. With pos 0 it stays up
        // through Twitter and Instagram and is dismissed by the YouTube callback; with pos 1 this
        // method's own callback dismisses it.
        progressDialog = new ProgressDialog(SocialActivity.this);
        progressDialog.setMessage(getString(R.string.plz_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
        fbSubList.clear();
        Api api = ApiExecutor.executeSocial();
        Call<FaceBookParent> call = api.facebook_feeds();
        call.clone().enqueue(new retrofit2.Callback<FaceBookParent>() {
            @Override
            public void onResponse(Call<FaceBookParent> call, Response<FaceBookParent> response) {


                if (response.code() == 200) {
                    Log.v("TEST", "Response " + response);
                    Log.v("TEST", "size========== " + String.valueOf(response.body()));
                    Log.v("TEST", "size========== " + response.body().getData().size());
                    fbSubList.addAll(response.body().getData());
                    if (pos == 1) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Utility.navigationReplaceFragment(SocialActivity.this, new FaceBookFragment(), null);
                    } else {
                        getTwitterFeeds(0);
                    }

                } else {
                    onFailure(call, new Exception("HTTP " + response.code()));
                }

            }

            @Override
            public void onFailure(Call<FaceBookParent> call, Throwable t) {
                Log.v("TAG", "Excep==" + t.toString());
                // With pos 0 the dialog is left open here, because Twitter, Instagram and YouTube
                // are still to be fetched.
                if (pos == 1) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Utility.navigationReplaceFragment(SocialActivity.this, new FaceBookFragment(), null);
                } else {
                    getTwitterFeeds(0);
                }

                if (t.toString().contains("SocketTimeoutException")) {
                }

            }
        });
    }

    public static class ViewHolderPattern {
        // Caches child views in a SparseArray stored as the view's tag
        @SuppressWarnings("unchecked")
        public static <T extends View> T get(View view, int id) {
            // The tag must be unset or a SparseArray made here; any other tag object makes this
            // cast throw ClassCastException.
            SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
            if (viewHolder == null) {
                viewHolder = new SparseArray<View>();
                view.setTag(viewHolder);
            }
            View childView = viewHolder.get(id);
            // A child that is not found is stored as null and searched again on the next call, so
            // only views that were found get reused. For example, the first get(row, id) calls
            // findViewById and stores the result, and a second call on the same row returns it
            // from the array.
            if (childView == null) {
                childView = view.findViewById(id);
                viewHolder.put(id, childView);
            }
            // The cast to T is unchecked, so asking for the wrong view type fails with
            // ClassCastException where the result is assigned.
            return (T) childView;
        }
    }

}
