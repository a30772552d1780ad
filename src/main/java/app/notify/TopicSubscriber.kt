/*
 * Keeps this device's Firebase Cloud Messaging topic subscriptions in step with boolean flags
 * persisted in Prefs. fetchToken runs a sync on a background executor and then reads the instance
 * token. When a stored token differs from the new one, it clears the flags and syncs again so the
 * topics are re-subscribed. Each sync method decides from the flags what to subscribe or
 * unsubscribe, and writes the flags from the task results in completion callbacks, so a failed
 * call leaves state that the next sync retries. The flag setters are private, so only these sync
 * paths change them.
 */
package app.notify

import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.profile.UserProfile
import com.google.android.gms.tasks.OnCompleteListener
import com.pixplicity.easyprefs.library.Prefs
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import java.util.concurrent.Executors

object TopicSubscriber {

    /**
     * Only HOROSCOPE, POST and POLL are subscribable. isCommentType covers the four comment and
     * photo types, and FEEDBACK is in neither group.
     */
    enum class TopicType {
        HOROSCOPE,
        POST,
        POLL,
        COMMENT_REPLY, // not subscribed
        COMMENT_LIKE,  // not subscribed
        PHOTO_COMMENT, // not subscribed
        PHOTO_LIKE,    // not subscribed
        FEEDBACK;      // not subscribed

        fun isSubscribable(): Boolean {
            return this == HOROSCOPE || this == POST || this == POLL
        }

        fun isCommentType(): Boolean {
            return COMMENT_REPLY == this || COMMENT_LIKE == this ||
                    PHOTO_COMMENT == this || PHOTO_LIKE == this
        }
    }

    /**
     * Every flag reads false when its key is absent, so the first sync on a fresh install
     * subscribes each topic.
     */
    var isPostPreviewSubscribed: Boolean
        get() = Prefs.getBoolean("fcm_sub_post_preview_v1", false)
        private set(isSubscribed) = Prefs.putBoolean("fcm_sub_post_preview_v1", isSubscribed)

    var isPostSubscribed: Boolean
        get() = Prefs.getBoolean("fcm_sub_post_v2", false)
        private set(isSubscribed) = Prefs.putBoolean("fcm_sub_post_v2", isSubscribed)

    var isHoroscopeV2Subscribed: Boolean
        get() = Prefs.getBoolean("fcm_sub_horoscope_v2", false)
        private set(isSubscribed) = Prefs.putBoolean("fcm_sub_horoscope_v2", isSubscribed)

    var isHoroscopeV3Subscribed: Boolean
        get() = Prefs.getBoolean("fcm_sub_horoscope_v3", false)
        private set(isSubscribed) = Prefs.putBoolean("fcm_sub_horoscope_v3", isSubscribed)

    var isPollSubscribed: Boolean
        get() = Prefs.getBoolean("fcm_sub_poll_v1", false)
        private set(isSubscribed) = Prefs.putBoolean("fcm_sub_poll_v1", isSubscribed)

    /**
     * Unlike the flags, the token has a public setter, and it is null until the first successful
     * fetch.
     */
    var fcmToken: String?
        get() = Prefs.getString("fcm_token", null)
        set(token) = Prefs.putString("fcm_token", token)

    fun fetchToken() {
        val thread = Executors.newCachedThreadPool()
        thread.execute {
            try {
                // This first sync uses the flags as stored, before the current token is known.
                syncTopics()

                val instanceId = FirebaseInstanceId.getInstance()
                instanceId.instanceId.addOnCompleteListener(OnCompleteListener {
                    if (it.isSuccessful && it.result != null) {
                        val token = it.result!!.token
                        // The first token seen is stored without touching the flags.
                        if (fcmToken == null) {
                            fcmToken = token
                        } else if (fcmToken != token) {
                            // Token changed: reset topic flags and subscribe again
                            fcmToken = token
                            // Clearing these flags makes the following syncTopics subscribe again:
                            // horoscope-v3 because both horoscope flags are false, the post or
                            // preview topic through syncPostTopics' neither-flag branch, and the
                            // poll topic. isHoroscopeV2Subscribed is left as is.
                            isHoroscopeV3Subscribed = false
                            isPostSubscribed = false
                            isPostPreviewSubscribed = false
                            isPollSubscribed = false
                            syncTopics()
                        }
                    } else if (AppHelper.isOnline) {
                        AnalyticsLogger.logSysError("firebase_token")
                    }
                })
            } catch (e: Exception) {
                // ignored
            }
        }
    }

    private fun syncTopics() {
        syncHoroscopeTopics()
        syncPostTopics()
        syncPollTopics()
    }

    /**
     * Post and post-preview are kept exclusive: usesPostPreview picks preview, otherwise the
     * full post topic. A switch subscribes the other topic only after the unsubscribe callback
     * reports success. Otherwise the flag stays true and the next sync retries.
     */
    fun syncPostTopics() {
        // "POST" lowercased with Locale.ROOT gives "post", so the topics are "post-v2" and
        // "post-preview-v1" whatever the device locale.
        val postTopic = "${TopicType.POST.name.lowercase(Locale.ROOT)}-v2"
        val postPreviewTopic = "${TopicType.POST.name.lowercase(Locale.ROOT)}-preview-v1"
        val messaging = FirebaseMessaging.getInstance()

        // The flag takes the callback's isSuccessful result, so when that is false the next sync subscribes
        // again.
        val resubscribePostTopic: () -> Unit = {
            messaging.subscribeToTopic(postTopic).addOnCompleteListener(OnCompleteListener {
                isPostSubscribed = it.isSuccessful
            })
        }

        val resubscribePostPreviewTopic: () -> Unit = {
            messaging.subscribeToTopic(postPreviewTopic).addOnCompleteListener(OnCompleteListener {
                isPostPreviewSubscribed = it.isSuccessful
            })
        }

        // If the full-post flag is set and the preference still wants full posts, nothing is sent.
        if (isPostSubscribed) {
            if (UserProfile.usesPostPreview()) {
                messaging.unsubscribeFromTopic(postTopic).addOnCompleteListener(OnCompleteListener {
                    if (it.isSuccessful) {
                        resubscribePostPreviewTopic()
                        // The post flag is cleared at once, while the preview flag is set later
                        // from the subscribe result. If that subscribe fails, both flags end up
                        // false and the next sync takes the last branch, subscribing again
                        // according to the preference.
                        isPostSubscribed = false
                    } else {
                        isPostSubscribed = true
                    }
                })
            }
        } else if (isPostPreviewSubscribed) {
            if (!UserProfile.usesPostPreview()) {
                messaging.unsubscribeFromTopic(postPreviewTopic).addOnCompleteListener(OnCompleteListener {
                    if (it.isSuccessful) {
                        resubscribePostTopic()
                        isPostPreviewSubscribed = false
                    } else {
                        isPostPreviewSubscribed = true
                    }
                })
            }
        } else {
            // Neither topic is recorded, so only the topic matching the current preference is
            // subscribed.
            if (UserProfile.usesPostPreview()) {
                resubscribePostPreviewTopic()
            } else {
                resubscribePostTopic()
            }
        }
    }

    /**
     * Moves from "horoscope-v2" to "horoscope-v3". V3 is subscribed only after the v2 unsubscribe
     * reports success. Otherwise the v2 flag is kept, and the next call retries.
     */
    fun syncHoroscopeTopics() {
        val horoscopeTopicV2 = "${TopicType.HOROSCOPE.name.lowercase(Locale.ROOT)}-v2"
        val horoscopeTopicV3 = "${TopicType.HOROSCOPE.name.lowercase(Locale.ROOT)}-v3"
        val messaging = FirebaseMessaging.getInstance()

        val subscribeHoroscopeTopicV3: () -> Unit = {
            messaging.subscribeToTopic(horoscopeTopicV3).addOnCompleteListener(OnCompleteListener {
                isHoroscopeV3Subscribed = it.isSuccessful
            })
        }

        // While the v2 flag stays true, v3 is never subscribed directly, so the two versions are
        // not subscribed at the same time by this path.
        if (isHoroscopeV2Subscribed) {
            messaging.unsubscribeFromTopic(horoscopeTopicV2).addOnCompleteListener(OnCompleteListener {
                if (it.isSuccessful) {
                    subscribeHoroscopeTopicV3()
                    isHoroscopeV2Subscribed = false
                } else {
                    isHoroscopeV2Subscribed = true
                }
            })
        } else if (!isHoroscopeV3Subscribed) {
            subscribeHoroscopeTopicV3()
        }
    }

    fun syncPollTopics() {
        val pollTopic = "${TopicType.POLL.name.lowercase(Locale.ROOT)}-v1"
        val messaging = FirebaseMessaging.getInstance()
        // The poll topic is only ever subscribed here. Once the flag is true, later syncs send
        // nothing for it.
        if (!isPollSubscribed) {
            messaging.subscribeToTopic(pollTopic).addOnCompleteListener(OnCompleteListener {
                isPollSubscribed = it.isSuccessful
            })
        }
    }
}
