// Stand-in for CameraX camera-core 1.0.0-alpha (not served; the code uses the alpha API): there is no
// camera. Binding does nothing, the preview never outputs, and a capture writes a small generated JPEG.
package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

public final class CameraX {
    public enum LensFacing {
        FRONT, BACK
    }

    private CameraX() {
    }

    public static void bindToLifecycle(LifecycleOwner lifecycleOwner, UseCase... useCases) {
    }
}
