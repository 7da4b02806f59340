/*
 * Finds the newest last-known fix among the enabled location providers and sends it once, from
 * onCreate, to the store service. storeHandler then fills the list from the JSON answer. The
 * status line moves from the loading text to a result or failure text, and with no fix no request
 * is made. mLocation is set before the request and is read again in the callback to work out each
 * store's distance.
 */
package com.alvinor.bravenoutdoor.activities.sidemenu;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 * Lists the stores near the device's last known location, nearest first, as the store-locator
 * service at store_url returns them for GET store_url?lat=..&lng=.. .
 */
public class StoreLocatorActivity extends AppCompatActivity {

    private static final String TAG = "StoreLocatorActivity";
    public static String store_url = "https://store-locator.example/stores";

    private TextView mStatus;
    private ListView mList;
    private Location mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_locator);
        setTitle(R.string.store_locator_title);
        mStatus = (TextView) findViewById(R.id.store_status);
        mList = (ListView) findViewById(R.id.store_list);

        // The caller opens this screen only once the location permission is granted.
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) returns only enabled providers; the fix with the latest timestamp
        // wins, whichever provider gave it.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (mLocation == null || location.getTime() > mLocation.getTime())) {
                mLocation = location;
            }
        }
        if (mLocation == null) {
            mStatus.setText(R.string.store_no_location);
            return;
        }
        mStatus.setText(R.string.store_loading);
        // Coordinates go in as Java's decimal text of the doubles, for example
        // lat=59.91&lng=10.75.
        String request = store_url + "?lat=" + mLocation.getLatitude() + "&lng=" + mLocation.getLongitude();
        Log.i(TAG, "Sending Request: " + request);
        new AsyncHttpClient().get(request, storeHandler);
    }

    /**
     * Field initializers run at construction, so the handler exists before onCreate sends the
     * request.
     */
    private JsonHttpResponseHandler storeHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            List<String> rows = new ArrayList<>();
            try {
                // The answer must be an object with a stores array whose items each have name,
                // address, latitude and longitude. One bad item discards the whole list and shows
                // the failure text.
                JSONArray stores = response.getJSONArray("stores");
                for (int i = 0; i < stores.length(); i++) {
                    JSONObject store = stores.getJSONObject(i);
                    float[] meters = new float[1];
                    Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(),
                            store.getDouble("latitude"), store.getDouble("longitude"), meters);
                    // Rows keep the order the service sends. The distance is formatted in the
                    // default locale, so 2345.6 meters shows as 2.3 km, or as 2,3 km where a comma
                    // is the decimal mark.
                    rows.add(store.getString("name") + "\n" + store.getString("address") + "\n"
                            + String.format("%.1f km", meters[0] / 1000));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Bad store list", e);
                mStatus.setText(R.string.store_failed);
                return;
            }
            // An empty stores array is still a success; it shows the none text and an empty list.
            mStatus.setText(rows.isEmpty() ? R.string.store_none : R.string.store_nearest);
            mList.setAdapter(new ArrayAdapter<>(StoreLocatorActivity.this, android.R.layout.simple_list_item_1, rows));
        }

        // The library calls this overload when the error body parses as JSON, and the next one
        // when it does not; both show the same failure text.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            Log.e(TAG, "Store request failed: " + statusCode, throwable);
            mStatus.setText(R.string.store_failed);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            Log.e(TAG, "Store request failed: " + statusCode, throwable);
            mStatus.setText(R.string.store_failed);
        }
    };
}
