/*
 * Sends fire-and-forget HTTP GETs on one background thread. Report maps become query strings on
 * the ad's report_url, and tracking URL lists are requested one by one in list order.
 */
package com.elvenor.advlib.__remote__.core.coreutils.netutils;

import android.content.Context;
import android.net.Uri;

import com.elvenor.advlib.__remote__.core.coreutils.LogMan;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetUtils {

    /**
     * One thread, so that reports leave in the order they were made.
     */
    private static final ExecutorService sSender = Executors.newSingleThreadExecutor();

    /**
     * Sends the map as query parameters to the ad's report address, in the background.
     */
    public static void AsyncRcvReport(Context context, AdsObject adsObject, Map<String, String> data) {
        // With no ad or no report address, the report is only logged, so callers need not check
        // for either.
        if (adsObject == null || adsObject.report_url == null) {
            LogMan.i("NetUtils", "no report address, report dropped: " + data);
            return;
        }
        Uri.Builder builder = Uri.parse(adsObject.report_url).buildUpon();
        // Each entry becomes an encoded query parameter, in the map's iteration order. For
        // example, report_url with op1=VIDEO_PAUSE gives report_url?op1=VIDEO_PAUSE.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        AsyncGet(builder.build().toString());
    }

    public static void AsyncGet(List<String> urls) {
        // A null list sends nothing, so callers can pass a missing map entry straight through.
        if (urls != null) {
            for (String url : urls) {
                AsyncGet(url);
            }
        }
    }

    /**
     * An HTTP GET in the background. A failure is logged, never thrown.
     */
    public static void AsyncGet(final String url) {
        sSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getResponseCode performs the request, and the body is never read. The
                    // 10-second timeouts bound how long one request can hold up those queued
                    // behind it on the single thread.
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    LogMan.i("NetUtils", "GET " + url + " -> " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    LogMan.i("NetUtils", "GET " + url + " failed: " + e);
                }
            }
        });
    }
}
