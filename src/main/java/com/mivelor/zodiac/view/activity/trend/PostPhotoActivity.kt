/*
 * trend and photoFile are fixed in onCreate, from a draft found by draft_id or from the intent,
 * while draft holds the saved draft: it is replaced whenever saveDraft succeeds and cleared after
 * a successful post. submit compresses on a new background thread, then continues on
 * ZodiacApp.mainHandler with uploadFiles and the api submit call, ending in onPosted or
 * onPostFailed. posting blocks a second submit and turns back into the wait/stop choice. stopped
 * makes late results skip the UI.
 */
package com.mivelor.zodiac.view.activity.trend

import java.util.concurrent.Executors
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.analytics.AnalyticsLogger
import app.dao.PhotoDraftCache
import app.event.DraftDetail
import app.event.DraftHolder
import app.event.PhotoSelection
import app.glide.GlideApp
import app.trend.util.TrendPrefs
import app.ui.activity.HeaderActivity
import app.ui.events.TextChangeEvents
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.dao.model.PhotoDraft
import com.mivelor.zodiac.model.trend.Photo
import com.mivelor.zodiac.model.trend.Size
import com.mivelor.zodiac.model.trend.Trend
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileOutputStream

/**
 * Posts a photo to a trend. It is opened with trend_key and photo_path (a freshly cropped photo)
 * or with draft_id (a saved draft). Posting compresses the photo and a thumbnail, uploads both
 * and submits them; a photo that is not sent is kept as a draft when the screen is left.
 */
class PostPhotoActivity : HeaderActivity() {

    private var trend: Trend? = null
    private var draft: PhotoDraft? = null
    private var photoFile: File? = null

    // True from the post tap until the submit answers, or until the user stops waiting.
    private var posting = false

    // Set when the user gives up waiting; later upload or submit results are then ignored.
    private var stopped = false

    private val input by lazy { findViewById<EditText>(R.id.post_photo_input) }
    private val counter by lazy { findViewById<TextView>(R.id.post_photo_input_counter) }
    private val silentSwitch by lazy { findViewById<SwitchCompat>(R.id.post_photo_switch) }
    private val timeoutLayout by lazy { findViewById<View>(R.id.post_photo_timeout_layout) }
    private val timeoutWait by lazy { findViewById<View>(R.id.post_photo_timeout_wait) }
    private val timeoutStop by lazy { findViewById<View>(R.id.post_photo_timeout_stop) }

    /**
     * Scheduled by showPosting and by the wait button, and removed on stop, success, failure and
     * destroy; if it still runs after posting has ended, showTimeoutButtons sees posting false and
     * does nothing.
     */
    private val timeoutTask = Runnable { showTimeoutButtons() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_photo)
        setHeaderTitle(getString(R.string.title_post_photo))

        // -1 marks an intent without draft_id. A draft id that PhotoDraftCache cannot find leaves
        // draft, trend and photoFile null, and the check below turns that into a failed load.
        val draftId = intent.getLongExtra("draft_id", -1L)
        if (draftId != -1L) {
            draft = PhotoDraftCache.findDraftById(draftId)
            trend = draft?.let { Trend.fromJson(it.trend) }
            photoFile = draft?.let { File(it.path) }
        } else {
            trend = api.trends.reader.findTrend(intent.getStringExtra("trend_key"))
            photoFile = intent.getStringExtra("photo_path")?.let { File(it) }
        }

        // Without its trend or its photo file there is nothing to post.
        val file = photoFile
        if (trend == null || file == null || !file.exists()) {
            showToast(R.string.toast_fail_load_trend)
            finish()
            return
        }
        bindViews(file)
    }

    private fun bindViews(file: File) {
        GlideApp.with(this).load(file).into(findViewById<ImageView>(R.id.post_photo_iv))

        val max = resources.getInteger(R.integer.post_photo_max_input_length)
        // LengthFilter also cuts text set through setText, so draft content longer than max is
        // shortened when it is loaded.
        input.filters = arrayOf(InputFilter.LengthFilter(max))
        input.addTextChangedListener(object : TextChangeEvents {
            override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
                counter.text = getString(R.string.label_text_count, text?.length ?: 0, max)
            }
        })
        input.setText(draft?.content ?: "")
        // Set directly so the count shows even if the listener reports nothing for the initial
        // text.
        counter.text = getString(R.string.label_text_count, input.text.length, max)
        silentSwitch.isChecked = draft?.silent ?: false

        findViewById<View>(R.id.post_photo_submit).setOnClickListener { submit() }
        timeoutWait.setOnClickListener {
            // Keeps waiting: the buttons go away and come back if the post is still running later.
            timeoutWait.visibility = View.GONE
            timeoutStop.visibility = View.GONE
            // Rescheduled for another full UPLOAD_TIMEOUT counted from this tap.
            ZodiacApp.mainHandler.postDelayed(timeoutTask, UPLOAD_TIMEOUT)
        }
        timeoutStop.setOnClickListener {
            // stopped comes first so that any upload, submit or failure result arriving later
            // leaves the finishing screen alone; the draft is saved because the post may never
            // complete.
            stopped = true
            posting = false
            ZodiacApp.mainHandler.removeCallbacks(timeoutTask)
            saveDraft()
            finish()
        }
    }

    /**
     * Leaving while a post runs only offers to stop waiting. Otherwise the photo is kept as a
     * draft before the screen closes.
     */
    override fun navigateBack() {
        if (posting) {
            // The buttons appear at once instead of after UPLOAD_TIMEOUT; nothing is saved and the
            // screen stays open.
            showTimeoutButtons()
            return
        }
        saveDraft()
        super.navigateBack()
    }

    override fun onDestroy() {
        // Keeps a pending timeoutTask from touching this screen's views once it is gone.
        ZodiacApp.mainHandler.removeCallbacks(timeoutTask)
        super.onDestroy()
    }

    private fun saveDraft() {
        // A null trend means onCreate already closed the screen, so there is nothing to save.
        val trend = trend ?: return
        // The text is stored untrimmed, while submit trims it before sending.
        val content = input.text.toString()
        val silent = silentSwitch.isChecked
        val current = draft
        // Each branch returns early, with no toast or event, when PhotoDraftCache yields null, and
        // draft is then left unchanged.
        val saved = if (current != null) {
            current.content = content
            current.silent = silent
            PhotoDraftCache.touchDraft(current)
        } else {
            // The cropped photo is moved into the drafts folder, so the draft keeps its file.
            val file = photoFile ?: return
            val moved = PhotoDraftCache.importFile(Uri.fromFile(file)) ?: return
            // photoFile follows the moved file so that a later submit reads the photo from its new
            // place.
            photoFile = moved
            PhotoDraftCache.createDraft(trend, moved.path, content, silent) ?: return
        }
        // Keeping the saved draft means the next saveDraft updates this row instead of creating a
        // second one.
        draft = saved
        showToast(R.string.toast_photo_draft_saved)
        EventBus.getDefault().post(DraftDetail(saved))
    }

    private fun submit() {
        if (posting) return
        val trend = trend ?: return
        val file = photoFile ?: return
        // One photo per trend and user.
        if (TrendPrefs.instance.postedIds!!.contains(trend.key)) {
            showToast(R.string.toast_cant_post_photo_twice)
            return
        }
        // posting is raised before any work starts, so a second tap or a back press during
        // compression already sees it.
        posting = true
        stopped = false
        showPosting()

        val content = input.text.toString().trim()
        val silent = silentSwitch.isChecked
        Executors.newCachedThreadPool().execute {
            // One millisecond stamp names both files, e.g. 123 gives 123.jpg and 123.thumb.jpg, so
            // the pair of one attempt shares a prefix and does not reuse the names from an earlier
            // attempt.
            val stamp = System.currentTimeMillis()
            val photo = compressPhoto(file, PHOTO_WIDTH, "$stamp.jpg")
            val thumbnail = compressPhoto(file, THUMBNAIL_WIDTH, "$stamp.thumb.jpg")
            ZodiacApp.mainHandler.post {
                if (photo == null || thumbnail == null) {
                    onPostFailed()
                    return@post
                }
                uploadFiles(mapOf(KEY_PHOTO to photo.first, KEY_THUMBNAIL to thumbnail.first)) { urls, failed ->
                    photo.first.delete()
                    thumbnail.first.delete()
                    // Both urls are required; a missing one counts as a failure even when failed
                    // is empty.
                    val photoUrl = urls[KEY_PHOTO]
                    val thumbnailUrl = urls[KEY_THUMBNAIL]
                    if (failed.isNotEmpty() || photoUrl == null || thumbnailUrl == null) {
                        onPostFailed()
                    } else if (!stopped) {
                        // Reached only when not stopped; a stopped post whose uploads succeeded
                        // sends nothing, and the stop button has already cleared posting.
                        // photo.second and thumbnail.second are the pixel sizes from
                        // compressPhoto.
                        api.trends.photos.photoActions.submit(trend, content, photoUrl, photo.second,
                            thumbnailUrl, thumbnail.second, silent, { onPosted(it) }, { onPostFailed() })
                    }
                }
            }
        }
    }

    /**
     * Uploads each file and hands the gs:// urls of the uploaded ones and the files that failed to
     * complete, once every upload has answered.
     */
    private fun uploadFiles(files: Map<String, File>, complete: (Map<String, String>, Map<String, File>) -> Unit) {
        // An empty map would never reach the size check below, which runs only inside an upload
        // callback, so it goes straight to UploadAction with complete.
        if (files.isEmpty()) {
            UploadAction(complete).invoke()
            return
        }
        val urls = LinkedHashMap<String, String>()
        val failed = LinkedHashMap<String, File>()
        for ((name, file) in files) {
            val task = if (name == KEY_THUMBNAIL) CompressFileTask.instance else UploadFileTask.instance
            // Storage answers on the main thread, so the maps are only touched there.
            task.invoke(file) { url: String? ->
                if (url == null) failed[name] = file else urls[name] = url
                // Keys are distinct, so each callback adds exactly one entry, and the sizes add up
                // to files.size only when the last file answers. With photo and thumbnail, that is
                // the second callback, whichever upload finishes first.
                if (urls.size + failed.size == files.size) complete(urls, failed)
            }
        }
    }

    /**
     * Scales the photo down to at most maxWidth and writes it as a JPEG in the upload folder.
     * Returns the file and its size, or null when the photo cannot be read or written.
     */
    private fun compressPhoto(source: File, maxWidth: Int, name: String): Pair<File, Size>? {
        return try {
            // This first pass with inJustDecodeBounds reads only the width and height, without
            // allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            source.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // Doubles the sample while halving once more would still leave at least maxWidth
            // pixels. For a 4032x3024 photo this stops at 2 (2016 wide) for 1080, and at 8 (504
            // wide) for 360.
            while (bounds.outWidth / (sample * 2) >= maxWidth) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val decoded = source.inputStream().use { BitmapFactory.decodeStream(it, null, options) } ?: return null
            // Continuing that example, 2016x1512 is scaled to 1080x810 and 504x378 to 360x270; a
            // photo no wider than maxWidth is kept as decoded.
            val bitmap = if (decoded.width > maxWidth) {
                Bitmap.createScaledBitmap(decoded, maxWidth, decoded.height * maxWidth / decoded.width, true)
            } else decoded
            val dir = File(filesDir, "upload/")
            if (!dir.exists()) dir.mkdirs()
            val out = File(dir, name)
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            val size = Size(bitmap.width, bitmap.height)
            // A size that fails valid() makes the result null, the same as a read or write
            // failure.
            if (size.valid()) out to size else null
        } catch (e: Exception) {
            // Failures are logged and reported as null, which submit turns into onPostFailed.
            AnalyticsLogger.logThrowable(e)
            null
        }
    }

    private fun onPosted(photo: Photo) {
        posting = false
        // Cancels the pending timeoutTask so the wait and stop buttons cannot appear after
        // success.
        ZodiacApp.mainHandler.removeCallbacks(timeoutTask)
        // A sent photo needs no draft any more.
        draft?.let {
            PhotoDraftCache.deleteDraft(it)
            EventBus.getDefault().post(DraftHolder(it))
        }
        draft = null
        // Sent even when stopped, since the photo did post; in that case the draft saved by the
        // stop button is deleted above, and only the toast and finish are skipped.
        EventBus.getDefault().post(PhotoSelection(photo))
        if (stopped) return
        showToast(R.string.toast_photo_posted)
        finish()
    }

    private fun onPostFailed() {
        posting = false
        ZodiacApp.mainHandler.removeCallbacks(timeoutTask)
        // After a stop the screen is already finishing, so its views are left alone.
        if (stopped) return
        hidePosting()
        showToast(R.string.toast_failed_send)
    }

    private fun showPosting() {
        input.isEnabled = false
        silentSwitch.isEnabled = false
        // The layout appears at once, but its wait and stop buttons stay hidden until timeoutTask
        // runs or back is pressed.
        timeoutLayout.visibility = View.VISIBLE
        timeoutWait.visibility = View.GONE
        timeoutStop.visibility = View.GONE
        ZodiacApp.mainHandler.postDelayed(timeoutTask, UPLOAD_TIMEOUT)
    }

    private fun hidePosting() {
        input.isEnabled = true
        silentSwitch.isEnabled = true
        timeoutLayout.visibility = View.GONE
    }

    private fun showTimeoutButtons() {
        if (!posting) return
        timeoutWait.visibility = View.VISIBLE
        timeoutStop.visibility = View.VISIBLE
    }

    companion object {
        private const val KEY_PHOTO = "photo"
        private const val KEY_THUMBNAIL = "thumbnail"
        /**
         * Target widths in pixels for compressPhoto, for the full photo and the thumbnail.
         */
        private const val PHOTO_WIDTH = 1080
        private const val THUMBNAIL_WIDTH = 360
        /**
         * Milliseconds, as passed to postDelayed: 15 seconds before the wait/stop choice appears.
         */
        private const val UPLOAD_TIMEOUT = 15000L
    }
}
