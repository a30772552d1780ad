/*
 * Computes an image height from a width and a Size's aspect ratio.
 */
package app.trend.util;

import com.mivelor.zodiac.model.trend.Size;

import kotlin.jvm.internal.Intrinsics;

public final class ImageSizing {

    private static final float minScale = 1f / 1.5f;
    private static final float maxScale = 1.5f;

    public static final int scaleHeight(int width, Size size) {
        Intrinsics.checkNotNullParameter(size, "size");
        if (!size.valid()) return 0;
        // The ratio is clamped to between 2/3 and 1.5. For example, width 300 with a 100x400 size
        // gives ratio 4, which clamps to 1.5, so the result is 450.
        return (int)(width * Float.max(minScale, Float.min((float)size.getHeight() / size.getWidth(), maxScale)));
    }

}
