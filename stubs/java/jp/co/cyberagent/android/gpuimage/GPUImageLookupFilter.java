// Stand-in for the GPU image filter library's lookup filter, in Java: the lookup bitmap is an
// 8 x 8 grid of squares; blue (0..63) picks the square, red and green the place in it, and the
// two squares next to the blue value are mixed by its fraction, as the library's shader does.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageLookupFilter extends GPUImageFilter {
    private int[] lookup;
    private int lookupWidth;
    private int lookupHeight;

    public GPUImageLookupFilter() {
    }

    public void setBitmap(Bitmap bitmap) {
        lookupWidth = bitmap.getWidth();
        lookupHeight = bitmap.getHeight();
        lookup = new int[lookupWidth * lookupHeight];
        bitmap.getPixels(lookup, 0, lookupWidth, 0, 0, lookupWidth, lookupHeight);
    }

    /**
     * No intensity setting: this always applies the library's default of 1.
     */
    @Override
    void apply(int[] pixels, int width, int height) {
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float r = ((c >> 16) & 0xff) / 255f;
            float g = ((c >> 8) & 0xff) / 255f;
            float blue = (c & 0xff) / 255f * 63f;
            int low = (int) Math.floor(blue);
            int high = (int) Math.ceil(blue);
            int c1 = sample(low, r, g);
            int c2 = sample(high, r, g);
            float t = blue - low;
            pixels[i] = (c & 0xff000000)
                    | mix((c1 >> 16) & 0xff, (c2 >> 16) & 0xff, t) << 16
                    | mix((c1 >> 8) & 0xff, (c2 >> 8) & 0xff, t) << 8
                    | mix(c1 & 0xff, c2 & 0xff, t);
        }
    }

    /** The lookup colour in square `quad` at (r, g), sampling the nearest texel. */
    private int sample(int quad, float r, float g) {
        float x = (quad % 8) * 0.125f + 0.5f / 512f + (0.125f - 1f / 512f) * r;
        float y = (quad / 8) * 0.125f + 0.5f / 512f + (0.125f - 1f / 512f) * g;
        // Nearest texel only, whereas the library samples the lookup texture linearly.
        int px = Math.min((int) (x * lookupWidth), lookupWidth - 1);
        int py = Math.min((int) (y * lookupHeight), lookupHeight - 1);
        return lookup[py * lookupWidth + px];
    }

    private static int mix(int a, int b, float t) {
        return Math.round(a + (b - a) * t);
    }
}
