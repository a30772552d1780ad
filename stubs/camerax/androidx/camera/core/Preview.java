// Stand-in for CameraX camera-core 1.0.0-alpha (not served; the code uses the alpha API): there is no
// camera. Binding does nothing, the preview never outputs, and a capture writes a small generated JPEG.
package androidx.camera.core;

import android.graphics.SurfaceTexture;
import android.util.Size;

public class Preview extends UseCase {

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public abstract static class PreviewOutput {
        PreviewOutput() {
        }

        public abstract SurfaceTexture getSurfaceTexture();

        public abstract Size getTextureSize();

        public abstract int getRotationDegrees();
    }

    private OnPreviewOutputUpdateListener listener;

    /**
     * The config is dropped. CameraX uses it to choose the camera and the preview size.
     */
    public Preview(PreviewConfig config) {
    }

    /** With no camera there is no output, so the listener is kept but never called. */
    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }

    /** There is no torch. */
    public void enableTorch(boolean torch) {
    }
}
