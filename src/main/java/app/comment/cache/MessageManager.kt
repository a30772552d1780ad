/*
 * Keeps the inbox in cache, a LinkedHashMap from identity to message whose insertion order is the
 * display order. SyncState pages through /message/list, starting each request at the number of
 * cached messages. MessageUpdater polls the first page every minute and puts unseen messages in
 * front. Both post their results through EventBus and parse with parseMessages, which re-applies
 * the identities read on this device. The inner classes share the outer state, so clear resets
 * what all of them see.
 */
package app.comment.cache

import app.analytics.AnalyticsLogger
import app.analytics.ApiClient.ResultStatus
import app.analytics.AppHelper
import app.event.MessageHolder
import app.event.MessageList
import app.event.MessageLoadFailed
import app.event.PageNumberValue
import app.profile.UserProfile
import com.google.gson.JsonParser
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.message.Message
import com.mivelor.zodiac.model.message.MessageIdentity
import org.greenrobot.eventbus.EventBus
import java.util.LinkedHashMap

/**
 * The message inbox: replies and likes on the user's comments and photos, loaded in pages of 20
 * from /message/list and kept by identity in list order, newest first.
 */
class MessageManager {
    /**
     * The map's size is also the start of the next page request: 40 cached messages ask for start
     * 40.
     */
    val cache: MutableMap<MessageIdentity, Message> = LinkedHashMap()

    /**
     * Identities read on this device, so a reload from the server keeps them read.
     */
    private val readIds = mutableSetOf<MessageIdentity>()
    val syncState = SyncState()
    val messageCache = MessageCache()
    val updater = MessageUpdater()

    /**
     * readIds is kept, so messages read before a clear stay read once they load again. Resetting
     * isLoaded makes the next refresh do a full startLoad.
     */
    fun clear() {
        cache.clear()
        syncState.isLoaded = false
        messageCache.hasMore = false
    }

    /**
     * The identity is recorded even when the message is not cached, so a later load marks it read
     * on arrival.
     */
    fun markAsRead(identity: MessageIdentity) {
        readIds.add(identity)
        cache[identity]?.markAsRead()
    }

    /**
     * The count covers the whole cache, not one page, and is what each PageNumberValue carries.
     */
    private fun unreadCount() = cache.values.count { !it.read() }

    /**
     * Parses a JSON array of messages. Entries Message.fromJson cannot read are skipped.
     */
    private fun parseMessages(content: String): List<Message> {
        val messages = mutableListOf<Message>()
        // Kotlin reads Message.Companion as the nested class, not the static field, so a new
        // (stateless) Companion does the parsing.
        JsonParser.parseString(content).asJsonArray.forEach { element ->
            Message.Companion().fromJson(element)?.let { message ->
                if (readIds.contains(message.identity())) message.markAsRead()
                messages.add(message)
            }
        }
        return messages
    }

    /**
     * isLoading keeps page requests from overlapping. isLoaded tells MessageUpdater whether a
     * first page has arrived.
     */
    inner class SyncState {
        var isLoading = false
        var isLoaded = false

        /**
         * Loads the next page after the cached messages and posts it as a MessageList, then the
         * unread count. A failure posts MessageLoadFailed.
         */
        fun startLoad() {
            val deviceId = UserProfile.deviceId
            // A missing device id matters only when no load is running. It then posts
            // MessageLoadFailed at once and leaves both flags as they were.
            if (isLoading) return
            if (deviceId.isNullOrBlank()) {
                EventBus.getDefault().post(MessageLoadFailed())
                return
            }

            isLoading = true
            val params = mapOf(
                "device_id" to deviceId,
                "start" to cache.size.toString(),
                "offset" to PAGE_SIZE.toString()
            )
            ZodiacApp.apiClient.get("/message/list", params) { response ->
                var page: List<Message>? = null
                if (response.status == ResultStatus.SUCC) {
                    try {
                        page = parseMessages(response.content)
                    } catch (ex: Exception) {
                        AnalyticsLogger.logThrowable(ex)
                    }
                }
                if (page != null) {
                    // A message already cached is not replaced, so the cached instance keeps its
                    // read mark. The whole page, duplicates included, is still posted in the
                    // MessageList.
                    page.forEach { message ->
                        if (!cache.containsKey(message.identity())) cache[message.identity()] = message
                    }
                    // A full page means another one may follow.
                    messageCache.hasMore = page.size >= PAGE_SIZE
                    // isLoaded is set only after a parsed page, so after failures refresh keeps
                    // calling startLoad instead of polling. A page of 19 leaves hasMore false,
                    // while a page of 20 sets it.
                    isLoaded = true
                    EventBus.getDefault().post(MessageList(page.toTypedArray()))
                    EventBus.getDefault().post(PageNumberValue(unreadCount()))
                } else {
                    EventBus.getDefault().post(MessageLoadFailed())
                    if (AppHelper.isOnline) {
                        AnalyticsLogger.logSysError("load_message_list")
                    }
                }
                // The flag is cleared on success and failure alike, so the next startLoad or
                // refresh can run.
                isLoading = false
            }
        }

        /**
         * Tells the server that every message is read, after they were marked read here.
         */
        fun save() {
            val deviceId = UserProfile.deviceId
            // Every cached identity joins readIds even without a device id, so a reload keeps them
            // read. The cached Message objects themselves are not changed here.
            cache.keys.forEach { readIds.add(it) }
            if (deviceId.isNullOrBlank()) return
            ZodiacApp.apiClient.post("/message/mark_read", mapOf("device_id" to deviceId))
        }
    }

    inner class MessageCache {
        /**
         * True when the last page came back full, so scrolling may load another.
         */
        var hasMore = false

        /**
         * A new array is built on each read, in cache order, so a caller can keep it while the
         * cache changes.
         */
        val messages: Array<Message>
            get() = cache.values.toTypedArray()
    }

    /**
     * Polls the first page every minute. Messages not cached yet are put first and posted one by
     * one as MessageHolder, then the unread count follows.
     */
    inner class MessageUpdater {
        /**
         * Keeps a second call to start from scheduling another per-minute task.
         */
        private var started = false

        fun start() {
            if (started) return
            started = true
            AppHelper.runEveryMinute { refresh() }
        }

        fun refresh() {
            // Until a first page has loaded, a tick does a full startLoad instead. After that, a
            // tick is skipped while a load runs or when there is no device id.
            if (!syncState.isLoaded) {
                syncState.startLoad()
                return
            }
            val deviceId = UserProfile.deviceId
            if (deviceId.isNullOrBlank() || syncState.isLoading) return

            // The poll always asks for the first page, start 0, so only messages newer than the
            // cache can turn up as fresh.
            val params = mapOf("device_id" to deviceId, "start" to "0", "offset" to PAGE_SIZE.toString())
            ZodiacApp.apiClient.get("/message/list", params) { response ->
                if (response.status != ResultStatus.SUCC) return@get
                try {
                    val fresh = parseMessages(response.content).filter { !cache.containsKey(it.identity()) }
                    if (fresh.isNotEmpty()) {
                        // The map is rebuilt to put the new messages in front. A cache of [C, B]
                        // with fresh [E, D] becomes [E, D, C, B], keeping the server's order among
                        // the new ones.
                        val older = LinkedHashMap(cache)
                        cache.clear()
                        fresh.forEach { cache[it.identity()] = it }
                        cache.putAll(older)
                        // Posted oldest first, so each one lands on top of the list.
                        fresh.asReversed().forEach { EventBus.getDefault().post(MessageHolder(it)) }
                    }
                    // The unread count is sent on every successful poll, even when nothing was
                    // new.
                    EventBus.getDefault().post(PageNumberValue(unreadCount()))
                } catch (ex: Exception) {
                    AnalyticsLogger.logThrowable(ex)
                }
            }
        }
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
