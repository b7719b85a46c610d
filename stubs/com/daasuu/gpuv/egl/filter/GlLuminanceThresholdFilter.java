// Stand-in for GPUVideo-android's GlLuminanceThresholdFilter (com.daasuu, not served by the registry): the
// black-and-white threshold filter video.FilterType picks; like every GlFilter stand-in it renders
// nothing.
package com.daasuu.gpuv.egl.filter;

public class GlLuminanceThresholdFilter extends GlFilter {
}
