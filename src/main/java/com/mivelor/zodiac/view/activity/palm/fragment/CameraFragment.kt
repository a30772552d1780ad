/*
 * Runs the palm photo screen: once the texture view is laid out, it binds a back-camera preview
 * and still capture to the view lifecycle, sized to the view. A shot can start from the shutter
 * button or from the volume-down key broadcast. The capturing flag and the removed shutter
 * listener keep a second shot from starting before the capture callback returns. On success the
 * saved file is posted as a sticky event and the screen moves to the confirm step, and after
 * either outcome the torch is switched off and the shutter restored. The hint loop and the key
 * receiver live with the view and are stopped in onDestroyView.
 */
package com.mivelor.zodiac.view.activity.palm.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Size
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.camera.core.CameraX
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureConfig
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mivelor.zodiac.R
import app.event.FileHolder
import app.event.FileRef
import app.event.SizeHolder
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.palm.Hand
import app.palm.PalmPrefs
import app.palm.TextureViewRotator
import app.config.clearUploads
import app.config.fadeIn
import app.config.fadeOut
import app.config.getPalmFile
import app.config.hide
import app.config.runOnUiThread
import app.config.setImageFromFile
import app.config.show
import app.config.slideIn
import app.config.toLowerRoot
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.concurrent.Executors

class CameraFragment : PalmBaseFragment() {

    override fun onResume() {
        super.onResume()
        // Checked on every resume, not just once, so a permission revoked while the screen was in
        // the background sends the user back to the permission step.
        if (!PermissionFragment.companion.hasPermissions(requireContext())) {
            navigateTo(R.id.action_camera_to_permission)
        }
    }

    private lateinit var texture: TextureView

    private lateinit var broadcast: LocalBroadcastManager

    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null

    /**
     * Tracks the torch state: toggleFlash flips it, and resetCapture reads it to turn the torch
     * off after each shot.
     */
    private var flashOn = false

    /**
     * True from takePicture until the capture callback resets it; the volume-key path checks it so
     * a second capture is not started meanwhile.
     */
    private var capturing = false

    /**
     * Token for the hint loop, bumped by each scheduleHint call and by onDestroyView; a pending
     * tick only acts while its captured value still matches.
     */
    private var hintGeneration = 0

    override fun initRootView(root: View) {
        // Registered here and unregistered in onDestroyView, so the volume key only triggers
        // photos while this view exists.
        broadcast = LocalBroadcastManager.getInstance(root.context).apply {
            registerReceiver(keyReceiver, IntentFilter("key_event_action"))
        }
        setupViews(root)
        this.texture = root.findViewById<TextureView>(R.id.palm_camera_texture).apply {
            // Posted so it runs after layout, since the texture's width and height are 0 before
            // then. The measured size becomes snapshotSize, which navigateTo passes on, and is
            // posted sticky so subscribers that register later still receive it.
            post {
                snapshotSize = Size(texture.width, texture.height)
                bindCamera(snapshotSize)
                EventBus.getDefault().postSticky(SizeHolder(snapshotSize))
            }
        }
        val clickIds = listOf(
            R.id.palm_camera_flash,
            R.id.palm_camera_saved,
            R.id.palm_camera_shutter,
            R.id.palm_camera_type
        )
        // All four controls share one listener that dispatches on view id; for the flash group
        // this replaces the listener setupViews set just before, and both call toggleFlash.
        clickIds.forEach { root.findViewById<View>(it).setOnClickListener(clickListener) }
        // clearUploads runs on a pooled background thread rather than the main thread.
        Executors.newCachedThreadPool().execute { clearUploads() }
    }

    /**
     * Needs the texture attached, because it reads texture.display. Both use cases get the same
     * target size and the current display rotation. Binding them to viewLifecycleOwner lets
     * CameraX start and stop them with the view.
     */
    private fun bindCamera(size: Size) {
        // The Preview comes from TextureViewRotator.create, which is given the texture to draw
        // into.
        preview = TextureViewRotator.create(
            PreviewConfig.Builder().apply {
                setLensFacing(CameraX.LensFacing.BACK)
                setTargetResolution(size)
                setTargetRotation(texture.display.rotation)
            }.build(), texture
        )


        imageCapture = ImageCapture(
            ImageCaptureConfig.Builder().apply {
                setLensFacing(CameraX.LensFacing.BACK)
                // MIN_LATENCY makes CameraX favour capture speed over image quality.
                setCaptureMode(ImageCapture.CaptureMode.MIN_LATENCY)
                setTargetResolution(size)
                setTargetRotation(texture.display.rotation)
            }.build()
        )

        CameraX.bindToLifecycle(viewLifecycleOwner, preview, imageCapture)
    }

    /**
     * Removes the shutter's listener and dims its inner view to 0.5 first, so taps during capture
     * do nothing; restoreShutterButton undoes both. The photo is written to temp_photo.jpg, and
     * the callback runs on the main thread so it can touch views and navigate.
     */
    @SuppressLint("RestrictedApi")
    private fun takePhoto() {
        view?.apply {
            findViewById<View>(R.id.palm_camera_shutter)?.apply {
                setOnClickListener(null)
                findViewById<View>(R.id.palm_camera_shutter_inner).alpha = 0.5f
            }
        }
        imageCapture?.apply {
            capturing = true
            takePicture(getPalmFile("temp_photo.jpg"), CameraXExecutors.mainThreadExecutor(), captureCallback)
        }
        // Both events are logged when the shot is requested, before its outcome is known.
        AnalyticsLogger.logEventMap("cta_palm", mapOf("action" to if (flashOn) "flash_on" else "flash_off"))
        AnalyticsLogger.logEventMap("cta_palm", mapOf("action" to "type_${palmType.name.toLowerRoot()}"))
    }

    /**
     * Puts back full opacity and a listener that calls takePhoto directly, not the shared
     * clickListener.
     */
    private fun restoreShutterButton() {
        view?.apply {
            findViewById<View>(R.id.palm_camera_shutter)?.apply {
                findViewById<View>(R.id.palm_camera_shutter_inner).alpha = 1f
                setOnClickListener {
                    takePhoto()
                }
            }
        }
    }

    // Alternates the two hint texts every ten seconds
    private fun scheduleHint() {
        // Reschedules itself every 10 s while the view that started it is alive. Fade out takes
        // 560 ms, then the text swaps and fades back in over 480 ms. Any text other than hint1 is
        // replaced by hint1.
        val generation = ++hintGeneration
        // Each tick calls next() again, so only one callback is pending per generation at a time.
        fun next() {
        AppHelper.runDelayed(10 * 1000L) {
            // A tick left over from an older generation fails this check and schedules nothing
            // further, which ends that chain.
            if (generation == hintGeneration && view != null) {
            view?.apply {
                val hint1 = getString(R.string.palm_camera_hint_1)
                val hint2 = getString(R.string.palm_camera_hint_2)

                findViewById<TextView>(R.id.palm_camera_hint).apply {
                    fadeOut(160 + 400) {
                        text = if (text == hint1) hint2 else hint1
                        fadeIn(duration = 480)
                    }
                }
            }
            next()
            }
        }
        }
        next()
    }

    /**
     * Runs after every hand toggle to bring the mask scale, the label, both icons and the cursor
     * alignment in line with palmType.
     */
    private fun updateHandType(view: View) {
        view.findViewById<ImageView>(R.id.palm_camera_mask).apply {
            scaleX = palmType.sign()
        }
        val passiveIcon = view.findViewById<ImageView>(R.id.palm_camera_passive)
        val dominantIcon = view.findViewById<ImageView>(R.id.palm_camera_dominant)
        val labelView = view.findViewById<TextView>(R.id.palm_camera_type_label)

        val cursorLayout = view.findViewById<View>(R.id.palm_camera_type_cursor)
        val cursorParams = cursorLayout.layoutParams as RelativeLayout.LayoutParams

        // Each branch removes one alignment rule before adding the other, so the cursor is never
        // aligned to both edges. Other Hand values leave the views unchanged.
        when (palmType) {
            Hand.DOMINANT -> {
                labelView.text = getString(R.string.label_dominant)
                passiveIcon.setImageResource(R.drawable.palm_hand_disable)
                dominantIcon.setImageResource(R.drawable.palm_hand_enable)
                cursorParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
                cursorParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            }
            Hand.PASSIVE -> {
                labelView.text = getString(R.string.label_passive)
                passiveIcon.setImageResource(R.drawable.palm_hand_enable)
                dominantIcon.setImageResource(R.drawable.palm_hand_disable)
                cursorParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                cursorParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
            }
            else -> {}
        }
        // Assigning the params back makes the view lay out again, so the changed alignment rules
        // take effect.
        cursorLayout.layoutParams = cursorParams
    }

    /**
     * Returns early when there is no view, leaving flashOn and the torch unchanged. Otherwise it
     * flips the flag, updates icon and label on the UI thread, and sets the torch; preview is null
     * until bindCamera runs, so the torch call is skipped before then.
     */
    private fun toggleFlash() {
        val root = view ?: return
        flashOn = !flashOn
        runOnUiThread {
            root.findViewById<ImageView>(R.id.palm_camera_flash_icon).apply {
                setImageResource(if (flashOn) R.drawable.ic_flash_on else R.drawable.ic_flash_off)
            }
            root.findViewById<TextView>(R.id.palm_camera_flash_label).apply {
                text = getString(if (flashOn) R.string.label_on else R.string.label_off)
            }
        }
        preview?.enableTorch(flashOn)
    }

    /**
     * Sets up a freshly created view: flash shown as off to match flashOn's initial false, action
     * bar slid in, saved button shown only when saved patterns exist, hint loop started, and hand
     * controls matched to palmType.
     */
    private fun setupViews(root: View) {
        root.findViewById<View>(R.id.palm_camera_mask).apply {
            scaleX = palmType.sign()
        }
        root.findViewById<ViewGroup>(R.id.palm_camera_flash).apply {
            findViewById<ImageView>(R.id.palm_camera_flash_icon).apply {
                setImageResource(R.drawable.ic_flash_off)
            }
            findViewById<TextView>(R.id.palm_camera_flash_label).apply {
                text = getString(R.string.label_off)
            }
            setOnClickListener {
                toggleFlash()
            }
        }
        root.findViewById<View>(R.id.palm_camera_actionbar).apply {
            slideIn()
        }
        root.findViewById<ViewGroup>(R.id.palm_camera_saved).apply {
            if (PalmPrefs.INSTANCE.savedPatterns.isNotEmpty()) {
                findViewById<View>(R.id.palm_camera_saved_snapshot).apply {
                    // These are the same two files that the saved-button click later posts for the
                    // result screen.
                    setImageFromFile(this as ImageView, getPalmFile("save_photo.jpg"))
                }
                findViewById<View>(R.id.palm_camera_saved_lines).apply {
                    setImageFromFile(this as ImageView, getPalmFile("save_lines.png"))
                }
                show()
            } else {
                hide()
            }
        }
        scheduleHint()
        updateHandType(root)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_palm_camera, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Invalidates any pending hint tick before the view is gone.
        hintGeneration++
        broadcast.unregisterReceiver(keyReceiver)
    }

    private val captureCallback = CaptureCallback()

    private val keyReceiver = KeyEventReceiver()

    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.palm_camera_flash -> toggleFlash()
                // Restores the last saved reading, and does nothing when none is saved. It posts
                // the saved photo and lines images as sticky events and sets palmType from prefs,
                // whose setter also posts a PalmHolder. Each saved pattern is copied into the
                // shared map, so navigateTo puts it in the result screen's arguments.
                R.id.palm_camera_saved -> {
                    val patterns = PalmPrefs.INSTANCE.savedPatterns
                    if (patterns.isNotEmpty()) {
                        EventBus.getDefault().postSticky(FileRef(getPalmFile("save_photo.jpg")))
                        EventBus.getDefault().postSticky(FileHolder(getPalmFile("save_lines.png")))
                        this@CameraFragment.palmType = PalmPrefs.INSTANCE.savedType
                        for ((palmType, linePattern) in patterns) {
                            this@CameraFragment.patterns[palmType] = linePattern
                        }
                        navigateTo(R.id.action_camera_to_result)
                        AnalyticsLogger.logEventMap("cta_palm", mapOf("action" to "history"))
                    }
                }
                R.id.palm_camera_shutter -> takePhoto()
                R.id.palm_camera_type -> {
                    view?.apply {
                        // The palmType setter posts the new hand as a sticky PalmHolder before the
                        // views are updated.
                        palmType = palmType.opposite()
                        updateHandType(this)
                    }
                }
            }
        }
    }

    /**
     * Both outcomes reset capture state first; only a successful save posts the file as a sticky
     * FileRef and moves to the confirm step.
     */
    private inner class CaptureCallback : ImageCapture.OnImageSavedListener {
        override fun onImageSaved(file: File) {
            resetCapture()
            EventBus.getDefault().postSticky(FileRef(file))
            navigateTo(R.id.action_camera_to_confirm)
        }

        override fun onError(useCaseError: ImageCapture.UseCaseError, message: String, cause: Throwable?) {
            resetCapture()
            // An error with no cause shows nothing to the user, though the shutter is still
            // restored.
            cause?.apply {
                showError(cause)
            }
        }

        private fun resetCapture() {
            capturing = false
            // Goes through toggleFlash so the icon, label and torch all switch off together.
            if (flashOn) toggleFlash()
            restoreShutterButton()
        }
    }

    // The volume-down key takes a photo
    private inner class KeyEventReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The fallback 0 for a missing extra never equals KEYCODE_VOLUME_DOWN, so such
            // broadcasts are ignored.
            val keyCode = intent.getIntExtra("key_event_extra", 0)
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !capturing) {
                takePhoto()
            }
        }
    }
}
