// Stand-in for the GPU image filter library's vignette filter, in Java: each pixel is mixed
// towards the vignette colour by smoothstep(start, end, d), d being its distance from the centre
// in coordinates where the image spans 0..1 on both axes, as the library's shader does.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageVignetteFilter extends GPUImageFilter {
    /**
     * These are fixed at construction, whereas the library also has a setter for each.
     */
    private final PointF center;
    private final float[] color;
    private final float start;
    private final float end;

    public GPUImageVignetteFilter(PointF vignetteCenter, float[] vignetteColor, float vignetteStart,
            float vignetteEnd) {
        this.center = vignetteCenter;
        this.color = vignetteColor;
        this.start = vignetteStart;
        this.end = vignetteEnd;
    }

    @Override
    void apply(int[] pixels, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float dx = (x + 0.5f) / width - center.x;
                float dy = (y + 0.5f) / height - center.y;
                float s = Math.max(0f, Math.min(1f, ((float) Math.sqrt(dx * dx + dy * dy) - start) / (end - start)));
                float percent = s * s * (3f - 2f * s);
                int i = y * width + x;
                int c = pixels[i];
                pixels[i] = 0xff000000
                        | mix((c >> 16) & 0xff, color[0], percent) << 16
                        | mix((c >> 8) & 0xff, color[1], percent) << 8
                        | mix(c & 0xff, color[2], percent);
            }
        }
    }

    private static int mix(int channel, float target, float t) {
        return Math.round(channel + (target * 255f - channel) * t);
    }
}
