/*
 * Builds Universal Image Loader display options for one kind of image. Every spec starts with
 * memory and disk caching, a 200 ms fade-in and power-of-two downsampling. The switch then adds
 * placeholder drawables per spec or, for splash images, turns memory caching off.
 */
package com.avos.minute.tools;

import com.avos.minute.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ImageFetcherOptions {

    public enum ImageSpec {
        THUMBNAIL_BIG, THUMBNAIL_SMALL, THUMBNAIL_NORMAL, AVATAR_BIG, AVATAR_SMALL, AVATAR_NORMAL, TAG_NORMAL, EVENT_NORMAL, BANNER_NORMAL, SPLASH_NORMAL
    }

    public static DisplayImageOptions getInstance(ImageSpec spec) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisc(true);
        builder.displayer(new FadeInBitmapDisplayer(200));
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        // Banner images get no placeholder, and thumbnails and avatars get only a loading stub,
        // with no image set for an empty URI.
        switch (spec) {
        case EVENT_NORMAL:
            builder.showImageForEmptyUri(R.drawable.default_event);
            builder.showStubImage(R.drawable.default_event);
            break;
        case THUMBNAIL_BIG:
        case THUMBNAIL_SMALL:
        case THUMBNAIL_NORMAL:
            builder.showStubImage(R.drawable.video_thumb_placeholder);
            break;
        case BANNER_NORMAL:
            // Nothing set
            break;
        case AVATAR_BIG:
        case AVATAR_SMALL:
        case AVATAR_NORMAL:
            builder.showStubImage(R.drawable.avatar);
            break;

        case TAG_NORMAL:
            builder.showImageForEmptyUri(R.drawable.tag);
            builder.showStubImage(R.drawable.tag);
            break;
        case SPLASH_NORMAL:
            // This overrides the earlier cacheInMemory(true), so splash images are cached only on
            // disk.
            builder.cacheInMemory(false);
        }
        return builder.build();
    }

}
