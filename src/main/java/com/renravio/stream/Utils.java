package com.renravio.stream;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

/**
 * Utility methods that can be used throughout the service.
 */
public class Utils {
    /**
     * Keys for intent extras and the actions understood by the stream player service.
     */
    public static final String EXTRA_INFORMATION = "EXTRA_INFORMATION";                 // key that allows extra information to be conveyed
    public static final String EXTRA_VOLUME = "EXTRA_VOLUME"; // key to convey volume changes from the hardware buttons on android devices
    public static final String EXTRA_STATE = "EXTRA_STATE";           // key to pass in the connection state
    public static final String ACTION_PAUSE = "com.renravio.action.PAUSE";                               // value to send when wanting to pause the player
    public static final String ACTION_PLAYPAUSE = "com.renravio.action.PLAYPAUSE";                       // value to send when wanting to toggle the pause the stateof the player
    public static final String ACTION_PLAY = "com.renravio.action.PLAY";                                 // value to send when wanting to start the player
    public static final String ACTION_MUTE = "com.renravio.action.MUTE";                                 // value to send when wanting to mute the player
    public static final String ACTION_ATTENUATE = "com.renravio.action.ATTENUATE";                       // value to send when wanting to attenuate the player
    public static final String ACTION_CLOSE = "com.renravio.action.CLOSE";                               // value to send when wanting to stop the player
    public static final String EXTRA_WIFI_ONLY = "EXTRA_WIFI_ONLY_MODE";                                    // key to tell the service only to play if there is a wifi connection
    public static final String EXTRA_CUSTOM_STREAMPLAYER_SERVICE = "CUSTOM_STREAMPLAYER_SERVICE";          // key to tell android which service handles playback is if a custom one should be used
    public static final String EXTRA_WIFI_STREAM_HIGH = "EXTRA_STREAM_URL_HIGH";                            // key to tell android which source to play when connected over wifi and its desired to play the high quality feed
    public static final String EXTRA_WIFI_STREAM_LOW = "EXTRA_STREAM_URL_LOW";                              // key to tell android which source to play when NOT connected over wifi and its desired to play the low quality feed
    public static final String ACTION_CHANGE_STREAM = "com.renravio.action.ACTION_CHANGE_STREAM";        // get the service to cater for a stream and network change if necessary
    public static final String ACTION_CHANGE_STREAM_SOURCE_AND_PLAY = "com.renravio.action.ACTION_CHANGE_STREAM_SOURCE_AND_PLAY";  // change the stream and play
    public static final String ACTION_VOLUME_HARDWARE = "com.renravio.action.HARDWARE_VOLUME_CHANGED";  // the hardware volume has changed
    public static final String ACTION_CHANGE_VOLUME = "com.renravio.action.CHANGE_VOLUME";               // change the volume to the value passed in
    public static final String ACTION_CONFIGURE = "com.renravio.action.CONFIGURE";                       // allows the player to updates the configuration of the player's service
    public static final String ACTION_ANOMOLY = "com.renravio.action.ACTION_ANOMOLY";                    // lets notify the player that something is unexpected that needs to be handled
    public static final String ACTION_WIFI_ONLY = "com.renravio.action.WIFI_ONLY";

    /**
     * Inspects the network state of the device to identify if it is currently connected to a functional network.
     * @param context the current context.
     * @return true if the service us connected to a functional network.
     */
    public static boolean isConnectedToNetwork(Context context){

        // Counts only the wifi and mobile network types; other transports such as Ethernet are
        // reported as not connected.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return (mWifi != null && mWifi.isConnected()) || (mMobile != null && mMobile.isConnected());
    }

    /**
     * Inspects the network state of the device to identify if it is currently connected to a functional wifi network.
     * @param context the current context.
     * @return true if the service is connected to a functional wifi network.
     */
    public static boolean isConnectedToWifi(Context context){

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi != null && mWifi.isConnected();
    }

    /**
     * Creates a string representation of the data in the bundle
     * @param bundle the bundle to convert to a string.
     * @return String representation of the data in the bundle
     */
    public static String bundleInfoToString(Bundle bundle)
    {
        // Writes one "Key: [k] Value: [v]" line per entry, or "Bundle is null!" when no bundle is
        // given.
        StringBuffer sb = new StringBuffer();
        if (bundle != null)
            for (String key : bundle.keySet())
                sb.append("Key: [")
                        .append(key)
                        .append("] ")
                        .append("Value: [")
                        .append(bundle.get(key))
                        .append("] ")
                        .append('\n');
        else
            sb.append("Bundle is null!");

        return sb.toString();
    }
}
