// Stand-in for CameraX camera-core 1.0.0-alpha (not served; the code uses the alpha API): there is no
// camera. Binding does nothing, the preview never outputs, and a capture writes a small generated JPEG.
package androidx.camera.core;

public abstract class UseCase {
    UseCase() {
    }
}
