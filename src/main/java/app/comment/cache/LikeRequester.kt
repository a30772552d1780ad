/*
 * Sends likes and unlikes to the server. sync turns the target into its key with keyOf, posts the
 * key, the like flag and the local count to /like/sync, and hands the outcome to the caller's
 * callback on the main thread. On success the count comes from the answer, falling back to the
 * caller's count; on failure the caller's count is handed back unchanged.
 */
package app.comment.cache

import app.analytics.AnalyticsLogger
import app.analytics.ApiClient.ResultStatus
import app.analytics.AppHelper
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.Comment
import com.mivelor.zodiac.model.article.Post
import com.mivelor.zodiac.model.billing.Wish
import com.mivelor.zodiac.model.poll.Poll
import com.mivelor.zodiac.model.trend.Photo
import org.json.JSONObject

/**
 * Sends a like or unlike of a post, poll, comment, photo or wish to the server and reports
 * whether it was stored, with the like count the server now holds for the caller.
 */
class LikeRequester {

    /**
     * POST /like/sync with the target's key, like (true/false) and the count known locally. The
     * server answers {"count": N}. The callback runs on the main thread; on failure it gets false
     * and the count it was given.
     */
    fun sync(target: Any, like: Boolean, count: Int = 0, callback: (Boolean, Int) -> Unit) {
        // The key is worked out before the request, so an unsupported target throws to the caller
        // and nothing is sent.
        val key = keyOf(target)
        ZodiacApp.apiClient.post(
            "/like/sync", mapOf(
                "key" to key,
                "like" to like.toString(),
                "count" to count.toString()
            )
        ) { response ->
            if (response.status == ResultStatus.SUCC) {
                val remoteCount = try {
                    // optInt keeps the local count when the field is missing or not a number, and
                    // a body that is not JSON is logged and also gives the local count. For
                    // example, count 5 with the body {} reports 5.
                    JSONObject(response.content).optInt("count", count)
                } catch (e: Exception) {
                    AnalyticsLogger.logThrowable(e)
                    count
                }
                ZodiacApp.mainHandler.post { callback(true, remoteCount) }
            } else {
                ZodiacApp.mainHandler.post { callback(false, count) }
                // The error is logged only while the device is online, so failures while offline
                // leave no error report.
                if (AppHelper.isOnline) {
                    AnalyticsLogger.logSysError("sync_like")
                }
            }
        }
    }

    /**
     * Each supported model has its own key property, so each is matched by type.
     */
    private fun keyOf(target: Any): String {
        return when (target) {
            is Post -> target.key
            is Poll -> target.key
            is Comment -> target.key
            is Photo -> target.key
            is Wish -> target.key
            else -> throw IllegalArgumentException("unsupported type of target")
        }
    }
}
