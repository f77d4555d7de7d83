/*
 * Holds VideoStyle, a nested style class that declares no members.
 */
package com.elvenor.advlib.__remote__.ui.banner;

public class BannerStyle {

    public static class VideoStyle {
    }
}
