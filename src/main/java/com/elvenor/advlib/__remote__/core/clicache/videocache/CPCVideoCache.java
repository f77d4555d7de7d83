/*
 * Holds one process-wide VideoCache serving from the "aiclk_video" folder of the app cache dir,
 * and replaces it once it stops serving.
 */
package com.elvenor.advlib.__remote__.core.clicache.videocache;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class CPCVideoCache {

    private static final String CACHE_SUB_DIR = "aiclk_video";

    private static VideoCache sInstance = null;

    /**
     * The running cache, or a new one, serving from the app's cache dir, when there is none or
     * it was terminated or broke.
     */
    public static synchronized VideoCache getInstance(Context context) {
        // Any status but 1, that is terminated (0) or accept thread dead (-1), builds a new cache
        // on a fresh port. Files already in the folder are reused, because file names depend only
        // on the URL.
        if (sInstance == null || sInstance.getCliCacheStatus() != 1) {
            try {
                sInstance = new VideoCache(new File(context.getCacheDir(), CACHE_SUB_DIR));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return sInstance;
    }
}
