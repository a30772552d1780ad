/*
 * Keeps comments in memory per target string, pages them in from the server and adds newly posted
 * comments locally. Every map is keyed by target except comments, which is keyed by comment key.
 * The inner CommentLoader writes these maps and CommentStore reads them. A load asks for the next
 * ten comments, starting at the count of keys already cached for that target. Each new comment's
 * counter is registered with the API client's counter cache. An event is posted before the
 * caller's callback, which runs through the main handler. clearTarget and clearAll drop the cached
 * state.
 */
package app.comment.cache

import app.event.CommentGroup
import app.event.TargetHolder
import app.model.ContentType
import app.notify.TopicSubscriber
import app.prefs.UserPrefs
import app.profile.UserProfile
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.analytics.ApiClient.ResultStatus
import com.google.gson.Gson
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.Comment
import com.mivelor.zodiac.model.Counter
import com.mivelor.zodiac.model.article.Post
import com.mivelor.zodiac.model.poll.Poll
import com.mivelor.zodiac.model.trend.Photo
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.util.Date

class CommentCache {
    /**
     * Holds both top-level comments and locally posted replies; only clearTarget (for keys listed
     * under a target) and clearAll remove entries.
     */
    val comments: MutableMap<String, Comment> = mutableMapOf()
    /**
     * Ordered comment keys per target; its size is the start offset of the next page request.
     */
    val commentKeys: MutableMap<String, MutableList<String>> = mutableMapOf()
    val loaded: MutableMap<String, Boolean> = mutableMapOf()
    val loading: MutableMap<String, Boolean> = mutableMapOf()
    /**
     * Reads as true through CommentStore.hasMore when absent; only a short page sets it to false,
     * and only clearing removes that.
     */
    val hasMore: MutableMap<String, Boolean> = mutableMapOf()

    /**
     * Only incremented by postComment when a value is already present; absent targets stay absent.
     */
    val counts: MutableMap<String, Int> = mutableMapOf()
    val texts: MutableMap<String, String?> = mutableMapOf()

    val loader = CommentLoader()
    val store = CommentStore()

    inner class CommentLoader {
        fun load(
            target: String,
            success: (Array<Comment>) -> Unit = {},
            failure: () -> Unit = {}
        ) {
            // Blocks a second page request for the same target; the flag is reset at the end of
            // the response callback on both success and failure.
            if (this.isLoading(target)) {
                return
            }
            if (commentKeys[target] == null) {
                commentKeys[target] = mutableListOf()
            }
            // Example: with 20 keys cached the request asks for start 20, offset 10.
            val start = commentKeys[target]!!.size
            val offset = 10
            val order = UserPrefs.commentSort
            loading[target] = true

            val params = mapOf("start" to start, "offset" to offset, "sort" to order)
            ZodiacApp.apiClient.get("/comment/list_v10542/$target", params) { response ->
                if (response.status == ResultStatus.SUCC) {
                    val dataList = Gson().fromJson(response.content, Array<Comment>::class.java)
                    loaded[target] = true
                    // Example: a full page of 10 leaves hasMore untouched, while a page of 7 sets
                    // it to false.
                    if (dataList.size < offset) {
                        // A short page means there is nothing more to load
                        hasMore[target] = false
                    }
                    val loadedComments = mutableListOf<Comment>()
                    dataList.forEach {
                        // Skips keys already cached, such as a comment posted locally and then
                        // returned by the server, and skips comments that are not activated;
                        // skipped items are left out of the event and the callback too.
                        if (!commentKeys[target]!!.contains(it.key) && it.activated) {
                            commentKeys[target]!!.add(it.key)
                            comments[it.key] = it
                            loadedComments.add(it)
                            // putCounter also stamps the fetch time, so fetchCounter will not
                            // re-request these keys for 60 s.
                            ZodiacApp.apiClient.counters.putCounter(it.key, it.counter)
                            it.replies.forEach { reply ->
                                ZodiacApp.apiClient.counters.putCounter(reply.key, reply.counter)
                            }
                        }
                    }
                    // Carries only the newly added comments, which may be an empty array.
                    EventBus.getDefault().post(CommentGroup(target, loadedComments.toTypedArray()))
                    ZodiacApp.mainHandler.post { success(loadedComments.toTypedArray()) }
                } else {
                    // On failure loaded, hasMore and the key list are unchanged, so the next load
                    // retries the same start.
                    EventBus.getDefault().post(TargetHolder(target))
                    ZodiacApp.mainHandler.post { failure() }
                    // The error is logged only while the device is online.
                    if (AppHelper.isOnline) {
                        AnalyticsLogger.logSysError("load_comment_list")
                    }
                }
                loading[target] = false
            }
        }

        fun isLoading(post: String): Boolean {
            return loading[post] ?: false
        }

        fun postComment(
            target: String, content: String,
            targetType: ContentType?,
            parent: Any?,
            success: (Comment) -> Unit,
            failure: () -> Unit
        ) {
            // The send event is logged on every call; replies to a Comment also log a reply event.
            AnalyticsLogger.logEventMap("cta_comment", mapOf("action" to "send"))
            val zodiacName = UserPrefs.zodiacName
            val authorName = UserProfile.getDisplayName()
            val avatarUrl = UserProfile.avatarUrl
            val randGender: String = UserProfile.getGenderUpperCase()
            val firebaseToken: String? = TopicSubscriber.fcmToken
            val facebookId: String? = UserProfile.facebookId
            val deviceId: String? = UserProfile.deviceId

            // Missing optional values become empty strings because the map holds non-null Strings;
            // target_type is the enum name.
            val params = mutableMapOf<String, String>(
                "content" to content,
                "author" to authorName,
                "avatar" to (avatarUrl ?: ""),
                "gender" to randGender,
                "zodiac" to zodiacName,
                "firebase_token" to (firebaseToken ?: ""),
                "facebook_id" to (facebookId ?: ""),
                "device_id" to (deviceId ?: ""),
                "target_type" to (targetType?.name ?: "")
            )
            // A parent of any other type adds no parent fields.
            parent?.let { parent ->
                if (parent is Post) {
                    params["parent_type"] = "ARTICLE"
                    params["parent_key"] = parent.key
                } else if (parent is Poll) {
                    params["parent_type"] = "POLL"
                    params["parent_key"] = parent.key
                } else if (parent is Photo) {
                    params["parent_type"] = "PHOTO"
                    params["parent_key"] = parent.key
                } else if (parent is Comment) {
                    params["parent_type"] = "COMMENT"
                    params["parent_key"] = parent.key
                    AnalyticsLogger.logEventMap("cta_comment", mapOf("action" to "reply"))
                }
            }
            ZodiacApp.apiClient.post(
                "/comment/new/$target",
                params
            ) { response ->
                if (response.status == ResultStatus.SUCC) {
                    val jsonObject = JSONObject(response.content)
                    // A successful response without a key field is handled as a failure.
                    if (jsonObject.has("key")) {
                        val key = jsonObject.getString("key")
                        val date = Date()
                        if (commentKeys[target] == null) {
                            commentKeys[target] = mutableListOf()
                        }
                        if (counts[target] != null) {
                            counts[target] = counts[target]!! + 1
                        }
                        // A fresh default Counter; registering it through putCounter also marks
                        // the key as just fetched.
                        val counter: Counter = Counter()
                        // The parent is passed on only when it is a Comment; otherwise it is null.
                        var localComment =
                            Comment(
                                key, target,
                                date, authorName, avatarUrl, randGender,
                                firebaseToken, facebookId, zodiacName,
                                content, true, deviceId, targetType,
                                (parent as? Comment), mutableListOf(), true, counter
                            )

                        comments[key] = localComment
                        ZodiacApp.apiClient.counters.putCounter(
                            localComment.key,
                            localComment.counter
                        )
                        // Replies go to the front of the replies list of the comment returned by
                        // getRootComment and are not added to the target's key list. Top-level
                        // comments are placed at index 0 so they come first.
                        if (parent is Comment) {
                            localComment.getRootComment().replies.add(0, localComment)
                        } else commentKeys[target]!!.add(0, key)
                        ZodiacApp.mainHandler.post {
                            success(localComment)
                        }
                    } else ZodiacApp.mainHandler.post {
                        failure()
                    }
                } else ZodiacApp.mainHandler.post {
                    failure()
                }
            }
        }
    }

    inner class CommentStore {
        fun getComment(key: String): Comment? {
            return comments[key]
        }

        /**
         * A null or empty target always gives null, and setText ignores it, so such targets are
         * never stored.
         */
        fun getText(target: String?): String? {
            if (target.isNullOrEmpty()) return null
            return texts[target]
        }

        fun getKeys(target: String): List<String> {
            return commentKeys[target] ?: emptyList()
        }

        fun isLoaded(target: String): Boolean {
            return loaded[target] ?: false
        }

        fun hasMore(target: String): Boolean {
            // An unknown target reports true, so a first load is possible.
            return hasMore[target] ?: true
        }

        fun setText(target: String?, text: String?) {
            if (target.isNullOrEmpty()) return
            texts[target] = text
        }
    }

    /**
     * Leaves counters held by the API client untouched.
     */
    fun clearAll() {
        comments.clear()
        commentKeys.clear()
        loaded.clear()
        loading.clear()
        hasMore.clear()
        counts.clear()
        texts.clear()
    }

    /**
     * Only comments listed under the target are removed, so locally posted replies stay in
     * comments; texts for the target are kept.
     */
    fun clearTarget(target: String) {
        commentKeys[target]?.forEach {
            comments.remove(it)
        }
        commentKeys.remove(target)
        counts.remove(target)
        loaded.remove(target)
        loading.remove(target)
        hasMore.remove(target)
    }
}
