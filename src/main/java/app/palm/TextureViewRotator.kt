package app.palm

import android.content.Context
import android.graphics.Matrix
import android.hardware.display.DisplayManager
import android.util.Size
import android.view.Display
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * Helper class used to pre-rotate the preview [TextureView]'s output based on the current
 * display orientation.
 */
class TextureViewRotator private constructor(config: PreviewConfig, viewFinderRef: WeakReference<TextureView>) {

    // Last configured output rotation
    private var outputRotation: Int = 0

    // Last configured buffer dimensions
    private var bufferSize: Size = Size(0, 0)

    // Last configured view finder dimensions
    private var viewSize: Size = Size(0, 0)

    // Our Display ID (id practice, should not change for the lifespan of this object)
    private var displayId: Int = -1

    // Our current Display rotation (used to elide redundant updates our onLayoutChanged)
    private var displayRotation: Int? = null

    // Display manager used to watch for display changes
    private lateinit var displayManager: DisplayManager

    // Public use case this Rotator controls
    val preview: Preview

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        /** Watches for surface rotation change by user. */
        override fun onDisplayChanged(displayId: Int) {
            // The view is held weakly. Once it is gone, the display change is ignored.
            val viewFinder =
                viewFinderRef.get() ?: return
            // Only the display the view finder was on at construction is followed. Changes to
            // other displays are ignored.
            if(displayId == this@TextureViewRotator.displayId) {
                val display = displayManager.getDisplay(displayId)
                val rotation = getDisplayRotationDegrees(display)
                applyTransform(viewFinder, rotation, bufferSize, viewSize)
            }
        }
    }

    companion object {
        /**
         * Constructs a TextureViewRotator for the view finder and returns the preview
         * use case wired to it
         */
        fun create(config: PreviewConfig, viewFinder: TextureView): Preview {
            // Create our wrapper object
            val rotator = TextureViewRotator(config, WeakReference(viewFinder))

            // Return our plain ol' preview object (with textureView bound)
            return rotator.preview
        }

        /**
         * Translate Display Rotation enums into flattened surface rotation
         */
        fun getDisplayRotationDegrees(display: Display?): Int? {
            // A null display or an unknown rotation value yields null, which applyTransform treats
            // as not ready.
            return when (display?.rotation) {
                Surface.ROTATION_0 -> 0
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> null
            }
        }
    }

    init {
        // Save the display ID and translated rotation in case our active display ever changes
        val preAttachedViewFinder =
            viewFinderRef.get()
                ?: throw IllegalArgumentException("Invalid reference to view finder used")

        // The view finder must already be attached here, since its display is read directly. An
        // unrecognised rotation is saved as 0.
        displayId = preAttachedViewFinder.display.displayId
        displayRotation = getDisplayRotationDegrees(preAttachedViewFinder.display) ?: 0

        // Create a new preview pipeline and listen to output so we can re-parent the TextureView
        preview = Preview(config).apply {
            // A parent that is not a ViewGroup fails the cast below. The view is removed first
            // because addView rejects a child that still has a parent. Index 0 keeps it under its
            // siblings.
            setOnPreviewOutputUpdateListener { output ->

                val viewFinder =
                    viewFinderRef.get() ?: return@setOnPreviewOutputUpdateListener
                val parent = viewFinder.parent as ViewGroup

                // Need to remove before re-adding
                parent.removeView(viewFinder)

                // Always put the viewfinder in index 0 so it's below other Views
                parent.addView(viewFinder, 0)
                // Update internal texture
                viewFinder.surfaceTexture = output.surfaceTexture

                // Apply relevant buffer rotations and mirroring
                outputRotation = output.rotationDegrees
                val rotation = getDisplayRotationDegrees(viewFinder.display)
                // viewSize stays 0x0 until the first layout callback, so before then this call can
                // only record the rotation and buffer size. The matrix is set once a layout
                // arrives.
                applyTransform(viewFinder, rotation, output.textureSize, viewSize)
            }
        }

        // Every time the view finder is updated, recompute layout
        val listener = View.OnLayoutChangeListener { view, left, top, right, bottom, _, _, _, _ ->
            val viewFinder = view as TextureView
            val viewFinderSize = Size(right - left, bottom - top)
            val rotation = getDisplayRotationDegrees(viewFinder.display)
            applyTransform(viewFinder, rotation, bufferSize, viewFinderSize)
        }
        preAttachedViewFinder.addOnLayoutChangeListener(listener)

        // Every time the orientation of device changes, recompute layout
        displayManager =
            preAttachedViewFinder.context
                .getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

        // The listener is registered now, dropped on detach and registered again on re-attach, so
        // display callbacks stop while the view is out of a window.
        displayManager.registerDisplayListener(displayListener, null)

        // Remove the display listeners when the view is detached to avoid
        // holding a reference to the View outside a Fragment's View lifecycle
        preAttachedViewFinder.addOnAttachStateChangeListener(
            object: View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    displayManager.registerDisplayListener(displayListener, null)
                }
                override fun onViewDetachedFromWindow(v: View) {
                    displayManager.unregisterDisplayListener(displayListener)
                }
            }
        )
    }

    /**
     * Internal function that applies update buffer and viewFinder changes to the internal
     * TextureView's transform matrix
     */
    private fun applyTransform(
        viewFinder: TextureView?,
        rotation: Int?,
        bufferSize: Size,
        viewFinderSize: Size
    
) {
        if (viewFinder == null) return
        // Skip when all three inputs equal the saved ones, so repeated layout and display
        // callbacks do not reset the same matrix. The saved values are updated one per check
        // below, so a call that fails a later check still keeps its earlier valid inputs.
        if(rotation == displayRotation && bufferSize == this.bufferSize && viewFinderSize == this.viewSize)
            return // Nothing has changed
        if(rotation == null)
        // Invalid rotation - wait for valid inputs before setting matrix
            return else displayRotation = rotation
        if(bufferSize.width == 0 || bufferSize.height == 0)
        // Invalid buffer - wait for valid inputs before setting matrix
            return else this.bufferSize = bufferSize
        if(viewFinderSize.width == 0 || viewFinderSize.height == 0)
        // Invalid view finder - wait for valid inputs before setting matrix
            return else viewSize = viewFinderSize
        // Compute the center of the view finder
        val centerX = viewSize.width / 2f
        val centerY = viewSize.height / 2f
        // Correct preview output to account for display rotation
        val rotationDegrees = -rotation.toFloat()
        // Buffers are rotated relative to the device's "natural" orientation: swap width and height
        val bufferRatio = bufferSize.height / bufferSize.width.toFloat()
        val scaledWidth: Int
        val scaledHeight: Int
        // Match the longer side of the view finder and scale the other side by the buffer ratio
        if(viewSize.width > viewSize.height) {
            // Example: a 640x480 buffer gives bufferRatio 0.75. A 1080x1920 view then gets
            // scaledHeight 1920 and scaledWidth 1440, so scaleX is about 1.33 and scaleY is 1.0.
            // Because the scale is about the center, the extra width is cropped equally on both
            // sides.
            scaledHeight = viewSize.width
            scaledWidth = (viewSize.width * bufferRatio).roundToInt()
        } else {
            scaledHeight = viewSize.height
            scaledWidth = (viewSize.height * bufferRatio).roundToInt()
        }
        val scaleX = scaledWidth / viewSize.width.toFloat()
        val scaleY = scaledHeight / viewSize.height.toFloat()
        val matrix = Matrix().apply {
            // The turn is the negative of the display rotation. A display at 90 degrees turns the
            // preview by -90.
            postRotate(rotationDegrees, centerX, centerY)
            // preScale puts the scale before the rotation, so the view is scaled along its own
            // unrotated axes and then turned about the same center.
            preScale(scaleX, scaleY, centerX, centerY)
        }
        viewFinder.setTransform(matrix)
    }
}
