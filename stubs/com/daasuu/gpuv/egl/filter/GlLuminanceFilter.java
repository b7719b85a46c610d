// Stand-in for GPUVideo-android's GlLuminanceFilter (com.daasuu, not served by the registry): the
// grey-scale filter video.FilterType picks; like every GlFilter stand-in it renders nothing.
package com.daasuu.gpuv.egl.filter;

public class GlLuminanceFilter extends GlFilter {
}
