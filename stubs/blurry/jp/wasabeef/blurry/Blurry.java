// Stand-in for Blurry 3.x (not served): a small working replacement. It draws the captured view into a
// bitmap scaled down by the sampling factor, box-blurs it with the radius, and sets it on the ImageView.
package jp.wasabeef.blurry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Only radius, sampling, capture and a synchronous into exist here. Blurry's color, async,
 * animate, from and onto options are absent.
 */
public class Blurry {
    private Blurry() {
    }

    public static Composer with(Context context) {
        return new Composer(context);
    }

    public static class Composer {
        private final Context context;
        private int radius = 25;
        private int sampling = 1;

        Composer(Context context) {
            this.context = context;
        }

        public Composer radius(int radius) {
            this.radius = radius;
            return this;
        }

        public Composer sampling(int sampling) {
            this.sampling = sampling;
            return this;
        }

        public ImageComposer capture(View capture) {
            return new ImageComposer(context, capture, radius, sampling);
        }
    }

    public static class ImageComposer {
        private final Context context;
        private final View capture;
        private final int radius;
        private final int sampling;

        ImageComposer(Context context, View capture, int radius, int sampling) {
            this.context = context;
            this.capture = capture;
            this.radius = radius;
            this.sampling = sampling;
        }

        /** Does nothing while the captured view has no size yet. */
        public void into(ImageView target) {
            int factor = Math.max(1, sampling);
            int w = capture.getWidth() / factor;
            int h = capture.getHeight() / factor;
            if (w <= 0 || h <= 0) return;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(1f / factor, 1f / factor);
            capture.draw(canvas);
            // The radius is divided by the sampling factor, so radius 25 at sampling 4 blurs 6
            // pixels around each one. Blurry applies its radius unchanged to the scaled-down
            // bitmap, so the same settings blur less here.
            blur(bitmap, Math.max(1, radius / factor));
            target.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    /** Two passes (rows, then columns) of a running-sum box blur of the given radius, in place. */
    static void blur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        pass(pixels, out, w, h, 1, w, radius);
        pass(out, pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Blurs `lines` lines of `length` pixels; step is the distance between pixels of a line, lineStep between lines. */
    private static void pass(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            long a = 0, r = 0, g = 0, b = 0;
            int count = 0;
            for (int i = 0; i <= Math.min(radius, length - 1); i++) {
                int p = in[base + i * step];
                a += p >>> 24; r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
                count++;
            }
            for (int i = 0; i < length; i++) {
                out[base + i * step] = (int) ((a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count));
                int add = i + radius + 1;
                if (add < length) {
                    int p = in[base + add * step];
                    a += p >>> 24; r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
                    count++;
                }
                int remove = i - radius;
                if (remove >= 0) {
                    int p = in[base + remove * step];
                    a -= p >>> 24; r -= (p >> 16) & 0xFF; g -= (p >> 8) & 0xFF; b -= p & 0xFF;
                    count--;
                }
            }
        }
    }
}
