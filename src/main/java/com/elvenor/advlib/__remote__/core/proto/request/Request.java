/*
 * Reads the device's active network from ConnectivityManager into plain fields, once, when a
 * Network is built.
 */
package com.elvenor.advlib.__remote__.core.proto.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Request {

    /**
     * The device's active network as read at construction. With no active network, type is -1
     * and connected is false.
     */
    public static class Network {

        public int type = -1;

        public boolean connected = false;

        public Network(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager is treated like having no active network, which leaves
            // the defaults -1 and false.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info != null) {
                type = info.getType();
                connected = info.isConnected();
            }
        }
    }
}
