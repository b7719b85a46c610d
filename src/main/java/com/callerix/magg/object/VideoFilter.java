/*
 * String names for video filters; NO_FILTER is the text null, not a null reference.
 */
package com.callerix.magg.object;

public class VideoFilter {
    public static final String NO_FILTER = "null";
    public static final String LUMINANCE = "Luminance";
    public static final String LUMINANCE_THRESHOLD = "Lumi_Threshold";
}
