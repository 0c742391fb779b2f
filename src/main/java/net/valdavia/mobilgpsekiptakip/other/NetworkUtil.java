/*
 * Gives 1 when the system ConnectivityManager reports a connected active network, and 0 otherwise.
 */
package net.valdavia.mobilgpsekiptakip.other;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /** 0 when there is no connection, 1 when there is one. */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // With no active network at all the manager returns null, which counts as 0, the same as a
        // network that is still connecting.
        return activeNetwork != null && activeNetwork.isConnected() ? 1 : 0;
    }
}
