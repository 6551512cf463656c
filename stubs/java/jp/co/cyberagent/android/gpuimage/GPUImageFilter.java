// Stand-in for the GPU image filter library's base filter: a GL renderer cannot run here, so each
// filter is the shader's colour math applied in Java to ARGB pixels. The base filter passes the
// pixels through unchanged.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    public GPUImageFilter() {
    }

    /** Filters width * height ARGB pixels in place. */
    void apply(int[] pixels, int width, int height) {
    }
}
