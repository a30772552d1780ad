// Stand-in for CameraX camera-core 1.0.0-alpha (not served; the code uses the alpha API): there is no
// camera. Binding does nothing, the preview never outputs, and a capture writes a small generated JPEG.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public class ImageCapture extends UseCase {

    public enum CaptureMode {
        MAX_QUALITY, MIN_LATENCY
    }

    public enum UseCaseError {
        UNKNOWN_ERROR, FILE_IO_ERROR
    }

    public interface OnImageSavedListener {
        void onImageSaved(File file);

        void onError(UseCaseError useCaseError, String message, Throwable cause);
    }

    private final Size resolution;

    public ImageCapture(ImageCaptureConfig config) {
        Size r = config.targetResolution;
        // With no usable target resolution, this stub falls back to 480 x 640, where CameraX picks
        // a size the camera supports.
        this.resolution = r != null && r.getWidth() > 0 && r.getHeight() > 0 ? r : new Size(480, 640);
    }

    /**
     * Writes a generated JPEG (a grey gradient at the target resolution, at most 1024 px a side) to
     * file, then tells the listener through the executor.
     */
    public void takePicture(final File file, final Executor executor, final OnImageSavedListener listener) {
        new Thread(() -> {
            try {
                writeJpeg(file);
                executor.execute(() -> listener.onImageSaved(file));
            } catch (IOException | RuntimeException e) {
                executor.execute(() -> listener.onError(UseCaseError.FILE_IO_ERROR, "Failed to write the image: " + e.getMessage(), e));
            }
        }, "camerax-stub-capture").start();
    }

    private void writeJpeg(File file) throws IOException {
        // For example, a 3000 x 4000 target gives scale 0.256 and a 768 x 1024 image. CameraX
        // would capture at a camera-supported size near the target instead.
        float scale = Math.min(1f, 1024f / Math.max(resolution.getWidth(), resolution.getHeight()));
        int w = Math.max(1, Math.round(resolution.getWidth() * scale));
        int h = Math.max(1, Math.round(resolution.getHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, h, Color.rgb(200, 170, 150), Color.rgb(120, 100, 90), Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawRect(0, 0, w, h, paint);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) throw new IOException("JPEG encoding failed");
        } finally {
            bitmap.recycle();
        }
    }
}
