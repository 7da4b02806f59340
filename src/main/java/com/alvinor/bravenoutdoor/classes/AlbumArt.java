/*
 * Looks up album artwork for an artist and song and reports the outcome to the hosting Activity,
 * which must implement IAlbumArtListener because the constructor casts it. getAlbumArt encodes
 * both names and sends a song search; albumHandler picks a result whose artist matches, else the
 * first one, and passes on its artwork URL and store link. A second chain starts at searchHandler
 * and runs through artistHandler or releaseHandler to DownloadImage, which fetches the image as a
 * Bitmap off the main thread. All requests share one client, and the handlers read the fields
 * artist, artistName and artistSearchedFor, which getAlbumArt sets before sending anything.
 */
package com.alvinor.bravenoutdoor.classes;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumArt {
    private String artist= "";
    private String song = "";
    private Activity act;
    public AsyncHttpClient client;
    /**
     * The same object as act, cast once in the constructor so that every handler can call back
     * into the Activity.
     */
    private IAlbumArtListener mListener;
    /**
     * Lets searchHandler fall back to an artist-only search at most once per lookup; getAlbumArt
     * clears it before each request.
     */
    private boolean artistSearchedFor = false;
    /**
     * A successful lookup calls OnAlbumArtReceived(String) and then getiTunesLink; a failed one
     * usually calls OnAlbumArtFailure and getiTunesLink with a default store link.
     */
    public interface IAlbumArtListener
    {
        void OnAlbumArtReceived(Bitmap bitmap);
        void OnAlbumArtReceived(String url);
        void OnAlbumArtFailure();
        void getiTunesLink (String url);
    }
    public static String TAG = "AlbumArt";

    /**
     * base_url is followed by the encoded artist and then secret, which begins with '&' because
     * this URL already has a query string.
     */
    public static String base_url = "https://api.discogs.com/database/search?artist=";
    public static String url = "https://api.discogs.com/database/search?type=releases&release_title=";
    public static String itunes_url = "https://itunes-proxy.example/itune_api/?term=";
    public static String artistUrl = "&artist=";
    public static String secret = "&key=YOUR_DISCOGS_KEY&secret=YOUR_DISCOGS_SECRET";
    /**
     * secret1 begins with '?' because it is appended to a bare resource_url taken from a response.
     */
    public static String secret1 = "?key=YOUR_DISCOGS_KEY&secret=YOUR_DISCOGS_SECRET";
    public static String userAgent = "alvinor_home";

    public AlbumArt(Activity act)
    {
        this.act = act;
        client = new AsyncHttpClient();
        // Throws ClassCastException if the Activity does not implement IAlbumArtListener.
        mListener = (IAlbumArtListener)act;
        // Runs on API 23 and above only, with request code 0, and the result is not awaited before
        // requests are sent.
        requestPermission();
    }

    public void requestPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            act.requestPermissions(new String[]{Manifest.permission.INTERNET}, 0);
        }

    }

    /**
     * Keeps the raw, unencoded artist name, since albumHandler compares it against plain-text
     * names in the response; the encoded form is kept in artist.
     */
    String artistName = "";

    /**
     * Both names are UTF-8 encoded for use in query strings. If encoding throws (a null name), no
     * request is sent and the listener gets a failure. Only the song goes into the request; the
     * artist is matched later in albumHandler.
     */
    public void getAlbumArt(String artistName, String songName)
    {
        this.artistName = artistName;
        try{
            artist = URLEncoder.encode(artistName, "UTF-8");
            song = URLEncoder.encode(songName, "UTF-8");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            mListener.OnAlbumArtFailure();
            return;
        }

        // Only the encoded song is sent; for example "Hey Jude" becomes "Hey+Jude", appended after
        // the term parameter.
        String request = itunes_url + song;

        Log.i(TAG, "Sending Request: " + request);
        artistSearchedFor = false;
        // Returns at once; the outcome arrives later on albumHandler.
        client.get(request, albumHandler);
    }

    public JsonHttpResponseHandler albumHandler = new JsonHttpResponseHandler(){
        @Override
        public void onStart() {
            // called before request is started
            Log.i(TAG, "On Start");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            Log.i(TAG, "Response OK" + response);
            try{
                // A response without a "results" array throws and lands in the catch below, which
                // reports failure.
                JSONArray results = response.getJSONArray("results");
                boolean found = false;
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    String artistName_URL = result.getString("artistName");
                    // contains is case-sensitive, and equalsIgnoreCase catches names that differ
                    // only in case. For example, "Queen" matches "Queen & David Bowie" and "queen"
                    // matches "Queen", but "queen" does not match "Queen & David Bowie".
                    if(artistName_URL.contains(artistName) || artistName_URL.equalsIgnoreCase(artistName)) {
                        found = true;
                        // A matching result without artworkUrl500 or trackViewUrl throws, so the
                        // listener gets a failure rather than the next match.
                        String album_URL = result.getString("artworkUrl500");
                        String itunes_link = result.getString("trackViewUrl");
                        Log.i(TAG, "if artworkUrl500" + album_URL);
                        mListener.OnAlbumArtReceived(album_URL);
                        mListener.getiTunesLink(itunes_link);
                        // Only the first matching result is reported.
                        break;
                    }
                }
                if(found == false) {
                    if (results.length() == 0) {
                        mListener.OnAlbumArtFailure();
                        mListener.getiTunesLink("https://itunes.apple.com");
                    } else if (results.length() > 0) {
                        JSONObject result = results.getJSONObject(0);
                        String album_URL = result.getString("artworkUrl500");
                        String itunes_link = result.getString("trackViewUrl");
                        Log.i(TAG, "noooooooo url artworkUrl500" + album_URL);
                        mListener.OnAlbumArtReceived(album_URL);
                        mListener.getiTunesLink(itunes_link);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mListener.OnAlbumArtFailure();
                mListener.getiTunesLink("https://itunes.apple.com");
            }
        }

        @Override
        public void onRetry(int retryNo) {
            // called when request is retried
            super.onRetry(retryNo);
        }

        // An HTTP failure reports failure with the default link, as a bad response does.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            // Any HTTP error or non-JSON body ends here.
            Log.i(TAG, "Failure");
            mListener.OnAlbumArtFailure();
            mListener.getiTunesLink("https://itunes.apple.com");
        }
    };

    /**
     * Follows the first result that has a non-empty thumb to releaseHandler. If no result has one,
     * it sends the first result's resource to artistHandler instead.
     */
    public JsonHttpResponseHandler searchHandler = new JsonHttpResponseHandler(){

        @Override
        public void onStart() {
            // called before request is started
            Log.i(TAG, "On Start");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            Log.i(TAG, "Response OK");
            boolean imageFound = false;
            JSONArray results = null;
            try {
                Log.i(TAG, response.toString());
                results = response.getJSONArray("results");
                //Look At Result
                for (int i = 0; i < results.length(); i++) {
                    //Get Result object
                    JSONObject result = results.getJSONObject(i);
                    Log.i(TAG, "Result: " + result.toString());
                    // A result without a "thumb" key throws and goes to the catch below.
                    if (result.get("thumb").toString().equals("")) {
                        continue;
                    } else {
                        //Get resource request
                        String resource_url = result.getString("resource_url");
                        //Append key and secret
                        String request = resource_url+secret1;
                        //Request information about the resource
                        imageFound = true;
                        Log.i(TAG, "Sending Request url found: " + resource_url);
                        client.get(request, releaseHandler);
                        break;
                    }

                }
                if (!imageFound){
                    //Get resource request
                    String request = results.getJSONObject(0).getString("resource_url");
                    Log.i(TAG, "Sending Request no url: " + request);
                    //Append key and secret
                    request = request+secret1;
                    //Request information again about the resource
                    client.get(request, artistHandler);
                }
            }catch (Exception e){
                // Empty results lead to one more search by artist alone, sent back to this same
                // handler. For example, if that second search is also empty, the flag is already
                // true and the listener gets a failure.
                if (results != null && results.length() == 0 && artistSearchedFor == false){
                    artistSearchedFor = true;
                    String request = base_url + artist + secret;
                    Log.i(TAG, "Sending request: exception " + base_url + artist);
                    client.get(request, searchHandler);
                }else {
                    mListener.OnAlbumArtFailure();
                }
            }
        }
         
        @Override
        public void onRetry(int retryNo) {
            // called when request is retried
            Log.i(TAG, "Retrying");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            // Only logs; the listener is not called from here.
            Log.i(TAG, "Failure");
        }

    };
    public JsonHttpResponseHandler releaseHandler = new JsonHttpResponseHandler(){
        @Override
        public void onStart() {
            // called before request is started
            Log.i(TAG, "On Start");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            Log.i(TAG, "Response OK");
            String URI;
            try{
                // Uses the uri of the first image; a missing or empty "images" array throws and
                // reports failure.
                JSONArray arr = (JSONArray)response.get("images");
                JSONObject temp = (JSONObject)arr.get(0);
                URI = temp.get("uri").toString();

                // A new task is made for each download, because an AsyncTask instance can be
                // executed only once.
                DownloadImage task = new DownloadImage();
                task.execute(URI);
            } catch (Exception e)
            {
                mListener.OnAlbumArtFailure();
            }
        }

        @Override
        public void onRetry(int retryNo) {
            // called when request is retried
            Log.i(TAG, "Retrying");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            Log.i(TAG, "Failure");
            Log.i(TAG, String.valueOf(response));
        }

    };
    /**
     * Takes the first artist's resource_url from the response and sends it, with the key and
     * secret appended, to releaseHandler.
     */
    public JsonHttpResponseHandler artistHandler = new JsonHttpResponseHandler(){
        @Override
        public void onStart() {
            // called before request is started
            Log.i(TAG, "On Start");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            Log.i(TAG, "Response OK");
            try {
                //Get resource request
                String request = response.getJSONArray("artists").getJSONObject(0).getString("resource_url");
                Log.i(TAG, "Request from artist: " + request);
                //Append key and secret
                request = request+secret1;
                //Request information again about the resource
                client.get(request, releaseHandler);
            }catch (Exception e){
                mListener.OnAlbumArtFailure();
            }
        }

        @Override
        public void onRetry(int retryNo) {
            // called when request is retried
            Log.i(TAG, "Retrying");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            Log.i(TAG, "Failure");
            Log.i(TAG, String.valueOf(response));
        }

    };

    /**
     * Opens the image URL on a worker thread in doInBackground; onPostExecute then hands the
     * result to the listener on the main thread.
     */
    private class DownloadImage extends AsyncTask<String,Void,Bitmap> {
        @Override
        protected Bitmap doInBackground(String... imageUrl){
            Log.i(TAG, "Downloading image: " + imageUrl);
            Bitmap bitImage = null;
            try{
                URL url = new URL(imageUrl[0]);
                URLConnection conn = url.openConnection();

                InputStream in = conn.getInputStream();
                // decodeStream returns null when the bytes are not a decodable image, and that
                // null is what reaches the listener.
                bitImage = BitmapFactory.decodeStream(in);
                in.close();
            }catch (Exception e){
                // Runs on the worker thread. Because bitImage stays null, onPostExecute still
                // calls OnAlbumArtReceived(null) after this.
                mListener.OnAlbumArtFailure();
            }

            return bitImage;
        }

        @Override
        protected void onPreExecute(){}

        @Override
        protected void onPostExecute(Bitmap result){
            Log.i(TAG, "Done downloading");
            mListener.OnAlbumArtReceived(result);
        }

        @Override
        protected void onProgressUpdate(Void... values){}
    }


}
