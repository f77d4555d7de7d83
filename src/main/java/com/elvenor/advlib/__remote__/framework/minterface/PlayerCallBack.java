/*
 * Holds CallStart, a single-method callback named for playback start, usable as a lambda.
 */
package com.elvenor.advlib.__remote__.framework.minterface;

public interface PlayerCallBack {

    interface CallStart {
        void callStart();
    }
}
