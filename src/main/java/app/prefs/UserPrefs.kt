/*
 * Wraps the Prefs library store with typed accessors for user settings, push toggles, counters and
 * lists of recent keys, each bound to its own string key. Enum values are saved by name and read
 * back with valueOf. Sets are saved as one comma-joined string. Every read supplies an inline
 * default, so an unset key still yields a value. The property forms at the end delegate to the
 * getter and setter functions, so both forms share the same keys.
 */
package app.prefs

import app.analytics.AppHelper
import app.model.Slot
import app.model.SortOrder
import app.model.TextSize
import app.model.ZodiacSign
import com.pixplicity.easyprefs.library.Prefs
import java.util.Locale

object UserPrefs {
    /**
     * Computed once, when the object is first used: devices in an Americas time zone default to
     * PRIMARY and all others to SECONDARY, and a later time-zone change does not alter it.
     */
    private val _defaultSource: Slot = if (AppHelper.isInAmericasTimeZone()) Slot.PRIMARY else Slot.SECONDARY

    /**
     * valueOf throws if the stored name is not a TextSize constant, and unlike commentSort no
     * fallback is applied.
     */
    fun getFontSize(): TextSize {
        return TextSize.valueOf(Prefs.getString("user_font_size", TextSize.NORMAL.name))
    }

    fun setFontSize(size: TextSize) {
        Prefs.putString("user_font_size", size.name)
    }

    fun isArticlePushEnabled(): Boolean {
        return Prefs.getBoolean("user_article_push_enabled", true)
    }

    fun setArticlePushEnabled(enabled: Boolean) {
        Prefs.putBoolean("user_article_push_enabled", enabled)
    }

    fun isFeedbackPushEnabled(): Boolean {
        return Prefs.getBoolean("user_feedback_push_enabled", true)
    }

    fun setFeedbackPushEnabled(enabled: Boolean) {
        Prefs.putBoolean("user_feedback_push_enabled", enabled)
    }

    fun isHoroscopePushEnabled(): Boolean {
        return Prefs.getBoolean("user_horoscope_push_enabled", true)
    }

    fun setHoroscopePushEnabled(enabled: Boolean) {
        Prefs.putBoolean("user_horoscope_push_enabled", enabled)
    }

    fun isPollPushEnabled(): Boolean {
        return Prefs.getBoolean("user_poll_push_enabled", true)
    }

    fun setPollPushEnabled(enabled: Boolean) {
        Prefs.putBoolean("user_poll_push_enabled", enabled)
    }

    /**
     * A stored name overrides the time-zone default, and with the key unset _defaultSource is
     * used.
     */
    val dataSource: Slot
        get() = Slot.valueOf(Prefs.getString("user_data_source", _defaultSource.name));

    /**
     * Defaults to VIRGO when unset, and an unknown stored name makes valueOf throw.
     */
    var zodiac: ZodiacSign
        get() = ZodiacSign.valueOf(Prefs.getString("user_zodiac", ZodiacSign.VIRGO.name));
        set(value) = Prefs.putString("user_zodiac", value.name)

    var group: Int
        get() = Prefs.getInt("user_group", 0);
        set(value) = Prefs.putInt("user_group", value);

    /**
     * Lowercasing with Locale.ROOT turns VIRGO into virgo regardless of device language.
     */
    val zodiacName: String
        get() = zodiac.name.lowercase(Locale.ROOT);


    /**
     * An empty string means nothing has been recorded yet.
     */
    var lastLoadPost: String
        get() = Prefs.getString("user_last_load_post","")
        set(value) = Prefs.putString("user_last_load_post", value);

    var lastLoadPoll: String
        get() = Prefs.getString("user_last_load_poll","")
        set(value) = Prefs.putString("user_last_load_poll", value);

    var lastLoadTrend: String
       get() = Prefs.getString("user_last_load_trend","")
       set(value) = Prefs.putString("user_last_load_trend", value);

    /**
     * Splits on commas, so a stored a,b gives {a, b}, while an unset key gives a set holding one
     * empty string.
     */
    fun getLastLoadPosts(): Set<String> {
        return Prefs.getString("user_last_load_posts", "").split(",").toSet()
    }
    /**
     * Elements are joined with commas, so an element that contains a comma comes back as separate
     * elements on the next read.
     */
    fun setLastLoadPosts(value: Set<String>?) {
        Prefs.putString("user_last_load_posts", value?.joinToString(","))
    }

    fun getLikedKeys(): Set<String> {
        return Prefs.getString("user_liked_keys", "").split(",").toSet()
    }

    fun setLikedKeys(value: Set<String>?) {
        Prefs.putString("user_liked_keys", value?.joinToString(","))
    }


    /**
     * These view counters all start at 1 when unset, not 0.
     */
    var pushCommentLikeViewCount: Int
        get() = Prefs.getInt("user_push_comment_like_view_count", 1)
        set(value) = Prefs.putInt("user_push_comment_like_view_count", value);

    var pushCommentReplyViewCount: Int
        get() = Prefs.getInt("user_push_comment_reply_view_count", 1)
        set(value) = Prefs.putInt("user_push_comment_reply_view_count", value);

    var pushPhotoCommentViewCount: Int
        get() = Prefs.getInt("user_push_photo_comment_view_count", 1)
        set(value) = Prefs.putInt("user_push_photo_comment_view_count", value);

    var pushPhotoLikeViewCount: Int
        get() = Prefs.getInt("user_push_photo_like_view_count", 1)
        set(value) = Prefs.putInt("user_push_photo_like_view_count", value);

    var pushFeedbackViewCount: Int
        get() = Prefs.getInt("user_push_feedback_view_count", 1)
        set(value) = Prefs.putInt("user_push_feedback_view_count", value);

    var pushArticleViewCount: Int
        get() = Prefs.getInt("user_push_article_view_count", 1)
        set(value) = Prefs.putInt("user_push_article_view_count", value);

    var pushPollViewCount: Int
        get() = Prefs.getInt("user_push_poll_view_count", 1)
        set(value) = Prefs.putInt("user_push_poll_view_count", value);
    var pushHoroscopeViewCount: Int
        get() = Prefs.getInt("user_push_horoscope_view_count", 1)
        set(value) = Prefs.putInt("user_push_horoscope_view_count", value);

    var isCommentReplyPushEnabled: Boolean
        get() = Prefs.getBoolean("user_comment_reply_push_enabled",true);
        set(value) = Prefs.putBoolean("user_comment_reply_push_enabled", value);

    /**
     * Any failure reading or parsing the stored name, such as a renamed constant, falls back to
     * LIKES.
     */
    var commentSort: SortOrder
        get() = try {
                SortOrder.valueOf(Prefs.getString("user_comment_sort", SortOrder.LIKES.name));
            } catch (e: Exception) {
                SortOrder.LIKES
            }
        set(value) = Prefs.putString("user_comment_sort", value.name);

    var isCommentLikePushEnabled: Boolean
        get() = Prefs.getBoolean("user_comment_like_push_enabled",true);
        set(value) = Prefs.putBoolean("user_comment_like_push_enabled", value);

    /**
     * Starts at 0 when unset, unlike the push view counters, which start at 1.
     */
    var postReadCount: Int
        get() = Prefs.getInt("user_post_read_count",0)
        set(value) = Prefs.putInt("user_post_read_count", value);

    /**
     * Uses the same comma-joined format as getLastLoadPosts, including the single empty element
     * when unset.
     */
    fun getPostReadDays(): Set<String> {
        return Prefs.getString("user_post_read_days", "").split(",").toSet()
    }
    fun setPostReadDays(value: Set<String>?) {
        Prefs.putString("user_post_read_days", value?.joinToString(","))
    }

    var isPhotoCommentPushEnabled: Boolean
        get() = Prefs.getBoolean("user_photo_comment_push_enabled", true)
        set(value) = Prefs.putBoolean("user_photo_comment_push_enabled", value)

    var isPhotoLikePushEnabled: Boolean
        get() = Prefs.getBoolean("user_photo_like_push_enabled", true)
        set(value) = Prefs.putBoolean("user_photo_like_push_enabled", value)

    // Property names for the getter and setter pairs above, as most callers use them.
    var fontSize: TextSize
        /**
         * Kotlin would generate getFontSize and setFontSize for this property, clashing with the
         * functions above, so the JVM accessors are renamed while Kotlin callers still write
         * fontSize.
         */
        @JvmName("fontSize") get() = getFontSize()
        @JvmName("fontSize") set(value) = setFontSize(value)

    var isArticlePushEnabled: Boolean
        /**
         * For an is-prefixed property the JVM getter would be isArticlePushEnabled(), identical to
         * the function above, which forces the rename. The three toggles below follow the same
         * pattern.
         */
        @JvmName("articlePushEnabled") get() = isArticlePushEnabled()
        @JvmName("articlePushEnabled") set(value) = setArticlePushEnabled(value)

    var isFeedbackPushEnabled: Boolean
        @JvmName("feedbackPushEnabled") get() = isFeedbackPushEnabled()
        @JvmName("feedbackPushEnabled") set(value) = setFeedbackPushEnabled(value)

    var isHoroscopePushEnabled: Boolean
        @JvmName("horoscopePushEnabled") get() = isHoroscopePushEnabled()
        @JvmName("horoscopePushEnabled") set(value) = setHoroscopePushEnabled(value)

    var isPollPushEnabled: Boolean
        @JvmName("pollPushEnabled") get() = isPollPushEnabled()
        @JvmName("pollPushEnabled") set(value) = setPollPushEnabled(value)

    /**
     * This view is read-only, so writes go through setPostReadDays.
     */
    val postReadDays: Set<String>
        @JvmName("postReadDays") get() = getPostReadDays()
}
