package com.avos.minute.tools;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Image fetcher of the older screens, on the Universal Image Loader that PlayshotApplication sets
 * up: the lists draw their images through the loader, which keeps each one in its disc cache.
 * ImageSpec is ImageFetcherOptions.ImageSpec, reached through this class.
 */
public class ImageFetcher extends ImageFetcherOptions {

    /**
     * Every call returns a new fetcher, and no instance is shared.
     */
    public static ImageFetcher getInstance(Context context, ImageSpec spec, int placeholder) {
        return new ImageFetcher();
    }

    /**
     * Returns the local file of an image the loader has fetched, e.g. a thumbnail to share, or
     * null when it has not been fetched yet.
     */
    public String flateToDisk(String url) {
        // The disc cache names the file for url even before anything is written to it, so only the
        // exists check tells whether the image was fetched.
        File file = ImageLoader.getInstance().getDiscCache().get(url);
        return file.exists() ? file.getAbsolutePath() : null;
    }
}
