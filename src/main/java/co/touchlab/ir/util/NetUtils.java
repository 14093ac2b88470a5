/*
 * Checks whether a network is connected or connecting, using the system connectivity service, and
 * holds a fixed server base URL.
 */
package co.touchlab.ir.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils
{
	public static final String BASE_URL = "http://192.168.1.208:8080";
	
    public static boolean isOnline(Context c)
    {
		ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    // No active network yields false.
	    return (ni != null && ni.isConnectedOrConnecting());
    }
}
