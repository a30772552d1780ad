/*
 * Turns Firebase Cloud Messaging data messages into local notifications. onMessageReceived passes
 * only messages that isValidMessage accepts to handleData, which runs a chain of filters where a
 * true handled flag means the message is consumed silently. Only messages that leave the flag
 * false reach dispatchNotification, which routes by topic to the notify helpers that call
 * PushNotifier, then logs a cta_push analytics event. The FCM token is kept on TopicSubscriber,
 * and per-topic shown dates persist in NotificationPrefs to stop repeats.
 */
package com.mivelor.zodiac.service

import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.feed.PushNotifier
import app.model.HoroscopePeriod
import app.notify.TopicSubscriber
import app.notify.TopicSubscriber.TopicType
import app.poll.ui.PollStore
import app.prefs.NotificationPrefs
import app.prefs.UserPrefs
import app.profile.UserProfile
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mivelor.zodiac.ZodiacApp

class MessagingService : FirebaseMessagingService() {

    /**
     * Firebase calls this when the registration token changes, and the latest token is stored on
     * TopicSubscriber.
     */
    override fun onNewToken(token: String) {
        TopicSubscriber.fcmToken = token
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages lacking a required key or carrying an unknown topic are dropped here, which is
        // what lets handleData use !! and valueOf without throwing.
        if (isValidMessage(message)) {
            handleData(message.data)
        }
    }

    fun handleData(map: Map<String, String>) {
        // A true handled flag suppresses the notification. Only debug equal to "false" is
        // processed, so "true" or any other value does nothing. Topic matching ignores case
        // because of uppercase.
        val debug = map["debug"]!!
        val topic = map["topic"]!!.uppercase()
        val type = TopicType.valueOf(topic)
        val isDebug = debug == "true"
        var handled = false
        if (debug == "false") {
            if (!isAppForeground()) {
                // Posts aimed at one sign are dropped for other users: zodiac "Leo" becomes "leo"
                // and is suppressed unless the stored zodiacName is "leo", while "all" passes
                // everyone. Only the message side is lowercased.
                if (type == TopicType.POST && map.containsKey("zodiac")) {
                    val zodiac = map["zodiac"]!!.lowercase()
                    handled = (zodiac != "all" && zodiac != UserPrefs.zodiacName)
                }
                if (!handled) {
                    // When the app is ready no notification is shown: comment topics and FEEDBACK
                    // only refresh their updaters, and other topics are simply consumed.
                    if (ZodiacApp.ready) {
                        handled = true
                        if (type.isCommentType()) {
                            ZodiacApp.apiClient.messages.updater.refresh()
                        } else if (type == TopicType.FEEDBACK) {
                            ZodiacApp.apiClient.feedback.updater.refresh()
                        }
                    } else {
                        // Otherwise the user's per-topic push setting applies, and horoscope
                        // pushes are shown only on devices in an Americas time zone.
                        handled = !isPushEnabled(type)
                        if (!handled) {
                            if (type == TopicType.HOROSCOPE) {
                                handled = !AppHelper.instance.isInAmericasTimeZone()
                            }
                            if (!handled) {
                                // Topics that are not subscribable skip the schedule check and
                                // keep handled false, so they are dispatched.
                                val subscribable = type.isSubscribable()
                                if (subscribable) {
                                    // Scheduled topics are shown only at the matching hour and once per date
                                    handled = true
                                    val date = map["date"]
                                    val hour = map["hour"]?.toIntOrNull()
                                    // A missing date, a non-numeric hour or an hour other than the
                                    // current one leaves the message suppressed; for example, hour
                                    // "9" received at 10 is dropped.
                                    if (date != null && hour != null) {
                                        if (hour == AppHelper.instance.getCurrentHour()) {
                                            val today = AppHelper.instance.formatCurrentDate("yyyy/MM/dd")
                                            // The date must equal today in yyyy/MM/dd form, so a
                                            // delayed message from an earlier day is dropped even
                                            // at the right hour.
                                            handled = date != today
                                            if (!handled) {
                                                // The stored set is copied, and the new set is
                                                // assigned back, so the preference changes only
                                                // through its setter; a null stored set makes !!
                                                // throw. Other topics get an empty set that is never
                                                // saved.
                                                val dates = when (type) {
                                                    TopicType.POST -> {
                                                        NotificationPrefs.instance.articleDates
                                                    }

                                                    TopicType.HOROSCOPE -> {
                                                        NotificationPrefs.instance.horoscopeDates
                                                    }

                                                    TopicType.POLL -> {
                                                        NotificationPrefs.instance.pollDates
                                                    }

                                                    else -> mutableSetOf()
                                                }!!.toMutableSet()
                                                // A date already in the set means this topic was
                                                // shown for that date, so a repeat push is
                                                // suppressed; otherwise the date is recorded before
                                                // dispatch.
                                                handled = dates.contains(date)
                                                if (!handled) {
                                                    dates.add(date)
                                                    when (type) {
                                                        TopicType.POST -> {
                                                            NotificationPrefs.instance.articleDates =
                                                                dates
                                                        }

                                                        TopicType.HOROSCOPE -> {
                                                            NotificationPrefs.instance.horoscopeDates =
                                                                dates
                                                        }

                                                        TopicType.POLL -> {
                                                            NotificationPrefs.instance.pollDates =
                                                                dates
                                                        }

                                                        else -> {}
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached for every non-debug message; only a flag that is still false leads to a
            // notification.
            if (!handled) {
                dispatchNotification(type, map)
            }
        }
    }

    /**
     * As a when expression without else, this must cover every TopicType, so a new constant needs
     * a matching UserPrefs switch here.
     */
    fun isPushEnabled(type: TopicType): Boolean {
        return when (type) {
            TopicType.POST -> UserPrefs.isArticlePushEnabled
            TopicType.HOROSCOPE -> UserPrefs.isHoroscopePushEnabled
            TopicType.POLL -> UserPrefs.isPollPushEnabled
            TopicType.COMMENT_REPLY -> UserPrefs.isCommentReplyPushEnabled
            TopicType.COMMENT_LIKE -> UserPrefs.isCommentLikePushEnabled
            TopicType.PHOTO_COMMENT -> UserPrefs.isPhotoCommentPushEnabled
            TopicType.PHOTO_LIKE -> UserPrefs.isPhotoLikePushEnabled
            TopicType.FEEDBACK -> UserPrefs.isFeedbackPushEnabled
        }
    }

    fun isValidMessage(message: RemoteMessage): Boolean {
        val map = message.data
        // All six keys must be present, even for topics that ignore some of them, and the
        // upper-cased topic must equal a TopicType name; an empty data map is rejected.
        if (map.isNotEmpty()) {
            val keys = listOf("debug", "topic", "title", "date", "hour", "target")
            if (map.keys.containsAll(keys)) {
                val types = TopicType.values().map { type -> type.name }
                val topic = map["topic"]!!.uppercase()
                return types.contains(topic)
            }
        }
        return false
    }

    fun isAppForeground(): Boolean {
        return false
    }

    fun dispatchNotification(type: TopicType, map: Map<String, String>) {
        // Each branch shows its notification and then logs a cta_push event whose receive value
        // names the kind shown.
        when (type) {
            TopicType.POST -> {
                notifyPost(map)
                // The logged label follows the same usesPostPreview check that notifyPost uses to
                // pick the preview text.
                if (UserProfile.usesPostPreview()) {
                    AnalyticsLogger.logEventMap("cta_push", mapOf("receive" to "preview"))
                } else {
                    AnalyticsLogger.logEventMap("cta_push", mapOf("receive" to "article"))
                }
            }

            TopicType.HOROSCOPE -> {
                // The event is logged even when handleHoroscope shows nothing because the map
                // lacks the user's sign.
                handleHoroscope(map)
                AnalyticsLogger.logEventMap("cta_push", mapOf("receive" to "horoscope"))
            }

            TopicType.POLL -> {
                // Poll pushes are shown and logged only when the target id is a key in PollStore's
                // votes map.
                if (PollStore.INSTANCE.votes.containsKey(map["target"])) {
                    notifyPoll(map)
                    AnalyticsLogger.logEventMap("cta_push", mapOf("receive" to "poll"))
                }
            }

            TopicType.COMMENT_REPLY -> {
                notifyCommentReply()
                AnalyticsLogger.logEventMap("cta_push", mapOf("receive" to "comment_reply"))
            }

            TopicType.COMMENT_LIKE -> {
                notifyCommentLike()
                AnalyticsLogger.logEventMap("cta_push", mapOf("receive" to "comment_like"))
            }

            TopicType.PHOTO_COMMENT -> {
                notifyPhotoComment()
                AnalyticsLogger.logEventMap("cta_push", mapOf("receive" to "photo_comment"))
            }

            TopicType.PHOTO_LIKE -> {
                notifyPhotoLike()
                AnalyticsLogger.logEventMap("cta_push", mapOf("receive" to "photo_like"))
            }

            TopicType.FEEDBACK -> {
                notifyFeedback()
                AnalyticsLogger.logEventMap("cta_push", mapOf("receive" to "feedback"))
            }

            else -> {}
        }
    }

    fun notifyPost(map: Map<String, String>) {
        // gallery is true only for the value "true" in any case, and absent or other values give
        // false; content stays null when its key is missing.
        val gallery = map["gallery"]?.lowercase()
        val isGallery = gallery == "true"
        var content = map["content"]
        if (UserProfile.usesPostPreview()) {
            // The preview title alternates with odd and even user groups. If it is missing or
            // empty, the regular content is used.
            val preview = if (UserProfile.isOddUserGroup()) map["preview_title_1"] else map["preview_title_2"]
            if (!preview.isNullOrEmpty()) {
                content = preview
            }
        }
        PushNotifier.instance.showPostNotification(
            map["target"],
            map["title"],
            content,
            map["image"],
            isGallery
        )
    }

    fun notifyPoll(map: Map<String, String>) {
        val target = map["target"]
        val image = map["image"]
        PushNotifier.instance.showPollNotification(target, image)
    }

    fun notifyCommentReply() {
        PushNotifier.instance.showCommentReplyNotification()
    }

    fun notifyCommentLike() {
        PushNotifier.instance.showCommentLikeNotification()
    }

    fun notifyPhotoComment() {
        PushNotifier.instance.showPhotoCommentNotification()
    }

    fun notifyPhotoLike() {
        PushNotifier.instance.showPhotoLikeNotification()
    }

    fun notifyFeedback() {
        PushNotifier.instance.showFeedbackNotification()
    }

    fun handleHoroscope(map: Map<String, String>) {
        // Horoscope messages carry one entry per sign, keyed by sign name; the entry under the
        // user's zodiacName becomes the text, and nothing is shown when that key is absent.
        val zodiac = UserPrefs.zodiacName
        if (map.containsKey(zodiac)) {
            var target = map["target"]
            // Without a target, the notification falls back to the upper-cased name of the TODAY
            // period.
            if (target == null) {
                target = HoroscopePeriod.TODAY.name.uppercase()
            }
            PushNotifier.instance.showHoroscopeNotification(target, map[zodiac])
        }
    }
}
