/*
 * Keeps an in-memory cache of feedback messages for the current device and keeps it in step with
 * the server. feedbackIds holds arrival order and feedbackById holds the entries, and the loader,
 * updater and ordered view all read and write these two shared collections. fetchList fills the
 * cache first and sets loaded, which fetchNewer needs before it asks for anything. The updater
 * then calls fetchNewer and, once that finishes, asks for the unread count. Results leave the
 * class as EventBus events, and submitted feedback also reaches callbacks posted to the main
 * handler.
 */
package app.comment.cache

import app.analytics.AnalyticsLogger
import app.analytics.ApiClient.Response
import app.analytics.ApiClient.ResultStatus
import app.analytics.AppHelper
import app.event.FeedbackHolder
import app.event.FeedbackList
import app.event.FeedbackListLoadFailed
import app.event.FeedbackClearedEvent
import app.event.PositionValue
import app.model.AuthorType
import app.profile.UserProfile
import com.google.gson.Gson
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.Feedback
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.util.Date
import java.util.LinkedHashMap

class FeedbackRepository {
    val feedbackById: MutableMap<Int, Feedback> = LinkedHashMap()
    val feedbackIds = mutableListOf<Int>()
    val loader = FeedbackLoader()
    val orderedView = OrderedFeedbackView()
    val updater = FeedbackUpdater()

    /**
     * Resets loaded as well, so fetchNewer returns at once until fetchList answers again; loading
     * is left as it is.
     */
    fun clear() {
        feedbackById.clear()
        feedbackIds.clear()
        loader.loaded = false
    }

    inner class FeedbackLoader {
        /**
         * Both fetchNewer and fetchList check and set this flag, so only one of the two requests
         * is in flight at a time.
         */
        var loading = false
        var loaded = false

        // Only fetches newer entries once the full list has been loaded. then runs once this call is
        // done, whether or not it asked.
        fun fetchNewer(then: () -> Unit = {}) {
            val deviceId = UserProfile.deviceId
            if (deviceId.isNullOrBlank() || loading || !loaded) return then()

            loading = true
            // The cursor is the id appended last, not the largest: with feedbackIds [3, 7, 9] the
            // request sends last_feedback_id "9", and an empty cache sends 0.
            val lastFeedbackId = if (feedbackIds.isEmpty()) 0 else feedbackIds.last()
            val params = mapOf(
                "last_feedback_id" to lastFeedbackId.toString(),
                "device_id" to deviceId
            )

            ZodiacApp.apiClient.get("/feedback/newer", params) { response ->
                if (response.status == ResultStatus.SUCC) {
                    val feedbackList = Gson().fromJson(response.content, Array<Feedback>::class.java)
                    // Ids already cached are skipped, so an entry that also came through fetchList
                    // or submitFeedback is neither stored twice nor announced again; each new
                    // entry gets its own event.
                    feedbackList.forEach { feedback ->
                        if (!feedbackIds.contains(feedback.id)) {
                            feedbackIds.add(feedback.id)
                            feedbackById[feedback.id] = feedback
                            EventBus.getDefault().post(FeedbackHolder(feedback))
                        }
                    }
                }
                // Runs on success and failure alike, so a failed request posts nothing but still
                // frees the loader and runs then.
                loading = false
                then()
            }
        }

        fun fetchUnreadCount() {
            val deviceId = UserProfile.deviceId
            if (deviceId.isNullOrBlank()) return

            val params = mapOf("device_id" to deviceId)
            // UnreadCountCallback handles the answer without touching the cache.
            ZodiacApp.apiClient.get("/feedback/count_unread", params, UnreadCountCallback)
        }

        fun fetchList() {
            val deviceId = UserProfile.deviceId
            if (deviceId.isNullOrBlank() || loading) return

            loading = true
            val params = mapOf("device_id" to deviceId)
            ZodiacApp.apiClient.get("/feedback/list", params) { response ->
                if (response.status == ResultStatus.SUCC) {
                    val feedbackList = Gson().fromJson(response.content, Array<Feedback>::class.java)
                    feedbackList.forEach { feedback ->
                        if (!feedbackIds.contains(feedback.id)) {
                            feedbackIds.add(feedback.id)
                            feedbackById[feedback.id] = feedback
                        }
                    }
                    // Posts the whole server array, including entries that were already cached and
                    // skipped above.
                    EventBus.getDefault().post(FeedbackList(feedbackList))
                } else {
                    EventBus.getDefault().post(FeedbackListLoadFailed())
                    if (AppHelper.isOnline) {
                        AnalyticsLogger.logSysError("load_feedback_list")
                    }
                }
                // Set after failures too, so fetchNewer starts working after the first answer of
                // any kind.
                loaded = true
                loading = false
            }
        }

        fun markAllRead() {
            val deviceId = UserProfile.deviceId
            if (deviceId.isNullOrBlank()) {
                EventBus.getDefault().post(FeedbackClearedEvent())
                return
            }

            val params = mapOf("device_id" to deviceId)
            // Sent without a callback, and the cleared event follows at once instead of after the
            // server answers; with no device id only the event is posted.
            ZodiacApp.apiClient.post("/feedback/mark_read", params)
            EventBus.getDefault().post(FeedbackClearedEvent())
        }

        fun submitFeedback(text: String, onSuccess: (Feedback) -> Unit, onError: () -> Unit) {
            val deviceId = UserProfile.deviceId
            // Unlike the other requests, this one goes out even with no device id, which is then
            // sent empty.
            val params = mapOf(
                "content" to text,
                "device_id" to (deviceId ?: "")
            )

            ZodiacApp.apiClient.post("/feedback", params) { response ->
                if (response.status == ResultStatus.SUCC) {
                    val json = JSONObject(response.content)
                    // The entry is cached only when the response carries an id, and it is built
                    // locally from the sent text, the current user and the current time rather
                    // than read from the response.
                    if (json.has("id")) {
                        val id = json.getInt("id")
                        feedbackIds.add(id)
                        val feedback = Feedback(
                            id,
                            UserProfile.createUser(),
                            AuthorType.USER,
                            text,
                            Date(),
                            false
                        )
                        feedbackById[id] = feedback
                        // Callbacks are handed to ZodiacApp.mainHandler rather than run inside the
                        // network callback.
                        ZodiacApp.mainHandler.post { onSuccess(feedback) }
                    } else {
                        ZodiacApp.mainHandler.post { onError() }
                    }
                } else {
                    ZodiacApp.mainHandler.post { onError() }
                }
            }
        }
    }

    /**
     * Polls the newer entries and then the unread count every minute. Started once by
     * MainActivity; refresh asks at once.
     */
    inner class FeedbackUpdater {
        private var started = false

        /**
         * The started guard means repeated calls register a single minute timer.
         */
        fun start() {
            if (started) return
            started = true
            AppHelper.runEveryMinute { refresh() }
        }

        // The count sets the badge outright, so it is asked once the newer entries, which add one
        // each, have landed.
        fun refresh() {
            loader.fetchNewer { loader.fetchUnreadCount() }
        }
    }

    inner class OrderedFeedbackView {
        // Places each cached feedback at the position of its id in feedbackIds.
        fun toOrderedArray(): Array<Feedback> {
            val ordered = mutableListOf<Feedback>()
            feedbackIds.forEach { id ->
                feedbackById[id]?.let { feedback ->
                    ordered.add(feedbackIds.indexOf(id), feedback)
                }
            }
            return ordered.toTypedArray()
        }
    }

    /**
     * One shared callback for the count request. A non-success status posts nothing, and a missing
     * count field or bad JSON is logged instead of thrown.
     */
    private object UnreadCountCallback : (Response) -> Unit {
        override fun invoke(response: Response) {
            if (response.status == ResultStatus.SUCC) {
                try {
                    val json = JSONObject(response.content)
                    val count = json.getInt("count")
                    // A count of zero posts nothing, so a badge value set earlier is not lowered
                    // here.
                    if (count > 0) {
                        EventBus.getDefault().post(PositionValue(count))
                    }
                } catch (ex: Exception) {
                    AnalyticsLogger.logThrowable(ex)
                }
            }
        }
    }
}
