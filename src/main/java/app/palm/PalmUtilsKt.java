/*
 * Palm image storage and geometry helpers. Images live under the app's files directory:
 * getPalmFile resolves names in a "palm" folder, and uploadPalmPhotos copies up to three saved
 * images from there into an "upload" folder, resized and recompressed, on a background thread.
 * clearUploads hands each file in "upload" to MediaStorage and deletes it once its callback runs.
 * loadOrientedBitmap, scaleSize and compressBitmap are the decode, resize and write steps of that
 * copy. The angle helpers share one convention, degrees counterclockwise with screen y growing
 * downward, so offsetPoint and angleBetween agree on direction.
 */
package app.palm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Size;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import app.analytics.AnalyticsLogger;
import app.analytics.AppHelper;
import app.notify.MediaStorage;

import com.mivelor.zodiac.ZodiacApp;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Executors;

public final class PalmUtilsKt {

    /**
     * Each call creates a new cached thread pool and runs the copy there. complete is invoked on
     * that worker thread after all three names are tried, even when none exist.
     */
    public static final void uploadPalmPhotos(Function0<Unit> complete) {
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public final void run() {
                Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
                File file;
                File root = context.getFilesDir();
                String path = root.getAbsolutePath() + File.separator + "upload";
                file = new File(path);
                // A failed mkdir is only logged, and the copy goes on.
                if (!file.exists()) {
                    if (!file.mkdir()) {
                        AnalyticsLogger.INSTANCE.logThrowable(new RuntimeException("storage failure"));
                    }
                }
                // One identifier, current milliseconds plus eight random alphanumerics, is shared
                // by every file copied in this run.
                String identifier = System.currentTimeMillis() + "_" + AppHelper.instance.randomAlphanumeric(8);
                File dst;
                File src;
                for (Object fileName : kotlin.collections.SetsKt.setOf(new String[]{"save_photo.jpg", "save_lines.png", "save_diy.png"})) {
                    src = getPalmFile((String) fileName);
                    if (src.exists()) {
                        String srcName = src.getName();
                        // keeps only the part after the last '_' of the source name
                        String name = identifier + "_" + CollectionsKt.last(StringsKt.split(srcName, new char[]{'_'}, false, 0));
                        // Example: save_photo.jpg is written as the identifier followed by
                        // _photo.jpg.
                        dst = new File(file, name);
                        final Bitmap bitmap = loadOrientedBitmap(src);
                        if (bitmap != null) {
                            final int width = bitmap.getWidth();
                            final int height = bitmap.getHeight();
                            // Caps the longer side at 1080; a 4000 by 3000 photo becomes 1080 by
                            // 810.
                            final Size scaleSize = scaleSize(new Size(width, height), 1080);
                            final Bitmap resized = Bitmap.createScaledBitmap(bitmap, scaleSize.getWidth(), scaleSize.getHeight(), false);
                            // PNG sources stay PNG (the extension is matched case-insensitively)
                            // and everything else becomes JPEG; mask 8 sets the quality to 75.
                            compressBitmap$default(resized, dst, StringsKt.equals(FilesKt.getExtension(src), "png", true) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 0, 8, null);
                            bitmap.recycle();
                        }
                    }
                }
                complete.invoke();
            }
        });
    }

    /**
     * Creates the palm folder on demand and returns the File whether or not it exists, so callers
     * check exists themselves.
     */
    public static final File getPalmFile(String filename) {
        File root;
        Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
        root = context.getFilesDir();
        String folderPath = root.getAbsolutePath() + File.separator + "palm";
        root = new File(folderPath);
        if (!root.exists()) {
            if (!root.mkdir()) {
                AnalyticsLogger.INSTANCE.logThrowable(new RuntimeException("storage failure"));
            }
        }
        return new File(root, filename);
    }

    public static final double radToDeg(double radians) {
        return (double) 180 * radians / Math.PI;
    }

    public static final double degToRad(int degrees) {
        return (double) degrees * Math.PI / (double) 180;
    }

    /**
     * Moves offset pixels along the angle in degrees, subtracting the sine because y grows
     * downward; the int casts truncate toward zero. Example: from (100, 100), offset 10 at angle
     * 90 gives (100, 90).
     */
    public static final Point offsetPoint(Point from, int offset, int angle) {
        double polarAngle = degToRad(angle);
        return new Point((int) ((double) from.x + Math.cos(polarAngle) * (double) offset), (int) ((double) from.y - (Math.sin(polarAngle) * (double) offset)));
    }

    /**
     * Negating the y difference makes atan2 measure counterclockwise on screen. Adding PI, then
     * 180 degrees, then taking mod 360 maps the result into [0, 360). Example: (0, 0) to (10, 0)
     * gives 0, and (0, 0) to (0, -10) gives 90.
     */
    public static final double angleBetween(int x, int y, int x2, int y2) {
        return (radToDeg(Math.PI + Math.atan2(y - y2, x2 - x)) + 180) % 360;
    }

    public static final double angleBetweenPoints(Point p1, Point p2) {
        return angleBetween(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Weighted sum of red, green and blue using luma weights that add up to 1, divided by 255, so
     * the result runs from 0 to 1. Alpha is ignored, and white gives 1.
     */
    public static final float luminance(int color) {
        int r = (color >>> 16) & 255;
        return (((0.2126f * ((float) r)) + (0.7152f * ((float) ((color >>> 8) & 255)))) + (0.0722f * ((float) ((color >>> 0) & 255)))) / ((float) 255);
    }

    /**
     * Other orientation values, including mirrored ones and the default 1 for a missing tag, leave
     * the image unrotated. A failed decode returns null, and any exception is logged and also
     * returns null.
     */
    public static final Bitmap loadOrientedBitmap(File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            int orientation = exif.getAttributeInt("Orientation", 1);
            // EXIF orientation 3, 6 and 8 map to a rotation in degrees
            float angle = orientation != 3 ? orientation != 6 ? orientation != 8 ? 0.0F : 270.0F : 90.0F : 180.0F;
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, null);
            if (bitmap != null) {
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return null;
        } catch (Exception e) {
            AnalyticsLogger.INSTANCE.logThrowable(e);
            return null;
        }
    }

    /**
     * Returns the size unchanged only when both sides are below target. Otherwise the longer side
     * becomes target and the other side is scaled with integer division, so a 2000 by 2000 square
     * becomes target by target.
     */
    public static final Size scaleSize(Size size, int target) {
        return (size.getWidth() < target && size.getHeight() < target) ? size : size.getWidth() > size.getHeight() ? new Size(target, size.getHeight() * target / size.getWidth()) : new Size(size.getWidth() * target / size.getHeight(), target);
    }

    /**
     * Write errors are printed and swallowed, so callers cannot tell whether the file was written.
     */
    public static final void compressBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        try {
            bitmap.compress(format, quality, new FileOutputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * uploadPalmPhotos passes quality 0 with mask 8, so its images are written at quality 75; the
     * marker argument is ignored.
     */
    public static void compressBitmap$default(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality, int mask, Object marker) {
        // bit 8 of the mask selects the default quality
        if ((mask & 8) != 0) {
            quality = 75;
        }
        compressBitmap(bitmap, file, format, quality);
    }

    /**
     * Renders the view to a bitmap, writes it at quality 100 and recycles it; any failure is
     * printed and swallowed.
     */
    public static final void saveViewAsImage(View view, File file, Bitmap.CompressFormat format) {
        try {
            Bitmap bitmap = ViewExtensionsKt.toBitmap(view);
            bitmap.compress(format, 100, new FileOutputStream(file));
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the caller's thread and skips subdirectories. A file is deleted only when uploadPalm
     * invokes the callback (whose String argument is ignored), so a file whose upload never calls
     * back stays in the folder.
     */
    public static final void clearUploads() {
        Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
        File root = context.getFilesDir();
        String folderPath = root.getAbsolutePath() + File.separator + "upload";
        final File folder = new File(folderPath);
        if (folder.exists()) {
            File[] fileArray = folder.listFiles();
            if (fileArray != null) {
                for (File file : fileArray) {
                    if (file.isFile()) {
                        MediaStorage.INSTANCE.uploadPalm(file, new Function1<String, Unit>() {
                            @Override
                            public Unit invoke(String it) {
                                file.delete();
                                return Unit.INSTANCE;
                            }
                        });
                    }
                }
            }
        }
    }

}
