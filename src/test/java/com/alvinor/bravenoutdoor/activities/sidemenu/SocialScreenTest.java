/*
 * Drives the social screen under Robolectric against the HTTP server held by a SpeakerHost. The
 * tests check the All tab's four sections, each network tab on its own, and the intents a tap
 * starts. Each test gets a fresh host in up and loses it in down. The expected share and video
 * URLs are built from that server's port, so they match whatever port it bound. open() waits
 * through until() for a fragment in the container, texts() flattens visible TextViews into one
 * string, and started() takes the next started intent and checks its target class.
 */
package com.alvinor.bravenoutdoor.activities.sidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.SpeakerHost;
import com.alvinor.bravenoutdoor.activities.social.ShareActivity;
import com.alvinor.bravenoutdoor.activities.social.YoutubeActivity;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;
import com.alvinor.bravenoutdoor.fragments.social.AllFragment;
import com.alvinor.bravenoutdoor.retrofit.ApiExecutor;
import com.alvinor.bravenoutdoor.utils.Application_holder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The social screen: the four feeds from the server stand-in, its tabs and what a tap on an item opens. */
@RunWith(RobolectricTestRunner.class)
public class SocialScreenTest {
    SpeakerHost host;
    String base;
    /**
     * JUnit makes a new instance for each test, so this holds the default locale from before the
     * test; down puts it back after eachNetworkTabShowsItsOwnFeed switches to German.
     */
    final Locale locale = Locale.getDefault();

    @Before
    public void up() throws Exception {
        host = new SpeakerHost("Patio", AlvinorDevice.speakerType.ReadyPro);
        // No trailing slash, so expected URLs append paths such as "/images/orange_diamond.png" or
        // "/embed/vid-pairing" directly.
        base = "http://127.0.0.1:" + host.server.port();
    }

    @After
    public void down() throws Exception {
        // Pairs with the host made in up, so no host outlives its test.
        host.stop();
        Locale.setDefault(locale);
    }

    /** Lets the app run until the server's answers have brought the condition about (at most ten seconds). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so one that already holds runs no round at
        // all. After 1000 rounds the loop gives up without failing, and the caller's own asserts
        // then report what is missing.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            SpeakerHost.run(50);
        }
        // One more run after the condition holds, so that work queued along with the answer that
        // satisfied it is handled before the caller asserts.
        SpeakerHost.run(200);
    }

    /** Opens the social screen and waits for the tab its feed calls end on. */
    private SocialActivity open() throws InterruptedException {
        // setup() takes the activity through create, start and resume, which is where its feed
        // calls begin.
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
        // The container stays empty until the feed calls end, whether they succeed or fail. That
        // is why serverRefusingOrDownStillEnds… can rely on open() to return.
        until(() -> social.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        return social;
    }

    /** The texts of the visible TextViews under the view, in order. */
    static String texts(View view) {
        StringBuilder text = new StringBuilder();
        // Visibility is checked on each view alone, not on its parents. Every visible TextView
        // adds its text and a '|', so two visible empty TextViews give "||".
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        }
        // Depth first, each view before its children, and children in index order, which keeps the
        // expected strings in screen order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    /** A view of the shown tab; the tab bar above it uses some of the same ids. */
    private static ViewGroup feed(SocialActivity social, int id) {
        // Searching from the container matters. In eachNetworkTabShowsItsOwnFeed,
        // social.findViewById(R.id.twitter_ll) reaches the tab bar's button, while feed(social,
        // R.id.twitter_ll) reaches the All tab's Twitter section.
        return social.findViewById(R.id.fragment_container).findViewById(id);
    }

    private Intent started(SocialActivity social, Class<?> type) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call checks
        // the next intent in start order.
        Intent intent = shadowOf(social).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void allTabShowsEveryFeedAndItemsOpenShareAndVideo() throws Exception {
        SocialActivity social = open();
        assertEquals("All", ((TextView) social.findViewById(R.id.title)).getText().toString());
        // Each Facebook post in this section shows one visible TextView, so the two posts give two
        // '|'-ended texts.
        assertEquals("Out on the trail this weekend? Pack a speaker that can take the rain.|Firmware update for the Ready series|",
                texts(feed(social, R.id.facebook_ll)));
        assertEquals("Rain, mud, sand: our outdoor speakers keep playing. #outdoors|New firmware is out. Update from the app's settings screen.|",
                texts(feed(social, R.id.twitter_ll)));
        // Only the child count is checked for the Instagram section.
        assertEquals(2, feed(social, R.id.instagram_ll).getChildCount());
        assertEquals("Rain test|Ten minutes under the shower, still playing.|Pairing two speakers|How to pair a second speaker for stereo sound.|",
                texts(feed(social, R.id.youtube_ll)));

        // The second Facebook post's image starts ShareActivity with the post's text and image URL
        // as the "TEXT" and "URL" extras.
        feed(social, R.id.facebook_ll).getChildAt(1).findViewById(R.id.imageView).performClick();
        Intent share = started(social, ShareActivity.class);
        assertEquals("Firmware update for the Ready series", share.getStringExtra("TEXT"));
        assertEquals(base + "/images/orange_diamond.png", share.getStringExtra("URL"));
        // ShareActivity, built with that same intent, starts a chooser around an ACTION_SEND whose
        // text is the post text, a newline, then the URL, and finishes itself.
        ShareActivity sharing = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        Intent chooser = shadowOf(sharing).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Firmware update for the Ready series\n" + base + "/images/orange_diamond.png", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(sharing.isFinishing());

        // The second YouTube item's video area starts the player.
        feed(social, R.id.youtube_ll).getChildAt(1).findViewById(R.id.video_rl).performClick();
        Intent video = started(social, YoutubeActivity.class);
        // The video id travels in the static Application_holder.YOUTUBE_VIDEO_CODE, not in the
        // intent, so it keeps its value until the next tap sets it.
        assertEquals("vid-pairing", Application_holder.YOUTUBE_VIDEO_CODE);
        YoutubeActivity player = Robolectric.buildActivity(YoutubeActivity.class, video).setup().get();
        // The player's WebView is the first child of the content root.
        WebView page = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // The page loaded is YoutubeActivity.video_url plus the id, here served by the host's
        // server.
        assertEquals(base + "/embed/vid-pairing", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void eachNetworkTabShowsItsOwnFeed() throws Exception {
        SocialActivity social = open();
        // Tab buttons are found from the activity root, and run(500) lets the new fragment replace
        // the All tab and fill its list.
        social.findViewById(R.id.fb_ll).performClick();
        SpeakerHost.run(500);
        assertEquals("Facebook", ((TextView) social.findViewById(R.id.title)).getText().toString());
        ViewGroup posts = social.findViewById(R.id.listview);
        // Row 1 of the Facebook list is the post that the All tab showed second.
        assertEquals(3, posts.getChildCount());
        assertEquals("Firmware update for the Ready series", text(posts.getChildAt(1)));

        // The Twitter tab is created after this change, so its date formatting runs with German as
        // the default locale.
        Locale.setDefault(Locale.GERMANY); // the feed's dates stay English
        social.findViewById(R.id.twitter_ll).performClick();
        SpeakerHost.run(500);
        ViewGroup tweets = social.findViewById(R.id.listview);
        // Row 1's title shows the post date.
        assertEquals("Donnerstag, Januar 18, 2018", ((TextView) tweets.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("New firmware is out. Update from the app's settings screen.", text(tweets.getChildAt(1)));
        // Tapping the whole tweet row, not an image, shares the tweet text.
        tweets.getChildAt(1).performClick();
        assertEquals("New firmware is out. Update from the app's settings screen.",
                started(social, ShareActivity.class).getStringExtra("TEXT"));

        social.findViewById(R.id.instagram_ll).performClick();
        SpeakerHost.run(500);
        ViewGroup grid = social.findViewById(R.id.gridView);
        // The grid has four tiles, and tile 3 carries the caption "Beach day." and the
        // orange_diamond image.
        assertEquals(4, grid.getChildCount());
        grid.getChildAt(3).performClick();
        Intent share = started(social, ShareActivity.class);
        assertEquals("Beach day.", share.getStringExtra("TEXT"));
        assertEquals(base + "/images/orange_diamond.png", share.getStringExtra("URL"));

        // The tab button's id is you_tube_ll, while the All tab's section is youtube_ll.
        social.findViewById(R.id.you_tube_ll).performClick();
        SpeakerHost.run(500);
        ViewGroup videos = social.findViewById(R.id.listview);
        // Row 2 of the video list shows a title and a description, read through texts().
        assertEquals("Updating the firmware|A walk through the firmware update in the app.|", texts(videos.getChildAt(2)));
        videos.getChildAt(2).performClick();
        started(social, YoutubeActivity.class);
        assertEquals("vid-firmware", Application_holder.YOUTUBE_VIDEO_CODE);
    }

    @Test
    public void offlineShowsTheMessageAndAnEmptyAllTab() throws Exception {
        // With no active network reported before the screen opens, it shows the offline toast
        // instead of loading.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SocialActivity social = open();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        // The Facebook section keeps two empty visible TextViews ("||"), and the Instagram section
        // has no children.
        assertEquals("||", texts(feed(social, R.id.facebook_ll)));
        assertEquals(0, feed(social, R.id.instagram_ll).getChildCount());
    }

    @Test
    public void serverRefusingOrDownStillEndsOnTheAllTabWithoutTheSpinner() throws Exception {
        ApiExecutor.base_url = base + "/gone/"; // every feed answers 404
        // open() returns once a fragment appears, so the check here shows that 404 answers still
        // end on AllFragment.
        SocialActivity refused = open();
        assertTrue(refused.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AllFragment);
        // The latest progress dialog, the loading spinner, must be dismissed even after error
        // answers.
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

        // With the server stopped, connections to it fail instead of getting a 404. base_url still
        // points at the stopped server.
        host.server.stop();
        SocialActivity social = open();
        assertTrue(social.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AllFragment);
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        // The Facebook section is left with its two empty texts after the failed connection as
        // well.
        assertEquals("||", texts(feed(social, R.id.facebook_ll)));
    }
}
