package com.alvinor.bravenoutdoor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.alvinor.bravenoutdoor.R;

/**
 * Helpers shared by the screens.
 */
public class Utility {

    /**
     * True when the device has a connected network of any kind.
     */
    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows the fragment in the activity's R.id.fragment_container, in place of the one there.
     * Feed callbacks may arrive after the activity saved its state, so the commit allows state
     * loss.
     */
    public static void navigationReplaceFragment(FragmentActivity activity, Fragment fragment, String tag) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .commitAllowingStateLoss();
    }
}
