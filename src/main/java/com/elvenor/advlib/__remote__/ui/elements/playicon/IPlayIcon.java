/*
 * Shared contract that lets callers set the time on any play icon.
 */
package com.elvenor.advlib.__remote__.ui.elements.playicon;

public interface IPlayIcon {

    /**
     * The video's length in seconds, shown on the icon.
     */
    void setTime(int seconds);
}
