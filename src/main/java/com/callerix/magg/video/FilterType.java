/*
 * Lists the video filter kinds. createGlFilter builds a GPUVideo GlFilter for a given kind.
 */
package com.callerix.magg.video;

import android.content.Context;

import com.daasuu.gpuv.egl.filter.GlFilter;
import com.daasuu.gpuv.egl.filter.GlLuminanceFilter;
import com.daasuu.gpuv.egl.filter.GlLuminanceThresholdFilter;

/**
 * The video filters a page can carry (see object.VideoFilter for their names in Video.filter).
 */
public enum FilterType {
    DEFAULT,
    LUMINANCE,
    LUMINANCE_THRESHOLD;

    /**
     * A new GL filter for the type; DEFAULT is the plain pass-through filter.
     */
    public static GlFilter createGlFilter(FilterType filterType, Context context) {
        // A null filterType throws NullPointerException from the switch. Each call returns a new
        // instance, so two players never share a filter object.
        switch (filterType) {
            case LUMINANCE:
                return new GlLuminanceFilter();
            case LUMINANCE_THRESHOLD:
                return new GlLuminanceThresholdFilter();
            default:
                // Any value without its own case lands here, DEFAULT included.
                return new GlFilter();
        }
    }
}
