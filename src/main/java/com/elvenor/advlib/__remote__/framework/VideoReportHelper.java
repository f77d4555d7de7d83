/*
 * Turns each video event into a report map and sends it through NetUtils.AsyncRcvReport. Each
 * event sets its op1 and its own extras, then report adds t=video, duration and play_type.
 */
package com.elvenor.advlib.__remote__.framework;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.netutils.NetUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/**
 * Sends video-event reports to the ad's report address. Without an ad nothing is sent.
 */
public class VideoReportHelper {

    private final AdsObject mAdsObject;

    public VideoReportHelper(AdsObject adsObject) {
        this.mAdsObject = adsObject;
    }

    public void reportStart(int durationSec, int type, int playType) {
        report(new ICliUtils.MapFactory().append("op1", "VIDEO_START")
                .append("type", String.valueOf(type)), durationSec, playType);
    }

    public void reportPause(int durationSec, int playType) {
        report(new ICliUtils.MapFactory().append("op1", "VIDEO_PAUSE"), durationSec, playType);
    }

    public void reportComplete(int durationSec, int type, int playType) {
        report(new ICliUtils.MapFactory().append("op1", "VIDEO_COMPLETE")
                .append("type", String.valueOf(type)), durationSec, playType);
    }

    /**
     * For example, reportNum(5, 1, 2) sends op1=VIDEO_NUM, position=2, t=video, duration=5 and
     * play_type=1.
     */
    public void reportNum(int durationSec, int playType, int positionSec) {
        report(new ICliUtils.MapFactory().append("op1", "VIDEO_NUM")
                .append("position", String.valueOf(positionSec)), durationSec, playType);
    }

    /**
     * Each call builds a fresh MapFactory, so no parameters carry over between reports. With a
     * null ad the built map is dropped.
     */
    private void report(ICliUtils.MapFactory data, int durationSec, int playType) {
        if (mAdsObject != null) {
            NetUtils.AsyncRcvReport(null, mAdsObject, data.append("t", "video")
                    .append("duration", String.valueOf(durationSec))
                    .append("play_type", String.valueOf(playType)).getMap());
        }
    }
}
