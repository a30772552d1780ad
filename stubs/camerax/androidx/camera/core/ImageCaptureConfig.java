// Stand-in for CameraX camera-core 1.0.0-alpha (not served; the code uses the alpha API): there is no
// camera. Binding does nothing, the preview never outputs, and a capture writes a small generated JPEG.
package androidx.camera.core;

import android.util.Size;

/**
 * This stub's ImageCapture reads only targetResolution. Lens facing, capture mode and rotation are
 * stored and ignored, whereas CameraX uses them to pick the camera, to trade quality against
 * latency, and to rotate the image.
 */
public final class ImageCaptureConfig {
    final CameraX.LensFacing lensFacing;
    final ImageCapture.CaptureMode captureMode;
    final Size targetResolution;
    final int targetRotation;

    ImageCaptureConfig(CameraX.LensFacing lensFacing, ImageCapture.CaptureMode captureMode, Size targetResolution, int targetRotation) {
        this.lensFacing = lensFacing;
        this.captureMode = captureMode;
        this.targetResolution = targetResolution;
        this.targetRotation = targetRotation;
    }

    public static final class Builder {
        private CameraX.LensFacing lensFacing = CameraX.LensFacing.BACK;
        private ImageCapture.CaptureMode captureMode = ImageCapture.CaptureMode.MIN_LATENCY;
        private Size targetResolution;
        private int targetRotation;

        public Builder setLensFacing(CameraX.LensFacing lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public Builder setCaptureMode(ImageCapture.CaptureMode captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            this.targetResolution = resolution;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public ImageCaptureConfig build() {
            return new ImageCaptureConfig(lensFacing, captureMode, targetResolution, targetRotation);
        }
    }
}
