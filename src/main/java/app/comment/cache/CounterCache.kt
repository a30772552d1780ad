/*
 * Caches per-key counters in memory and refreshes one from the server at most once per 60 seconds.
 * Every putCounter call, whether from a fetch or from CommentCache, stores the counter and stamps
 * the time, so it counts as a fresh fetch.
 */
package app.comment.cache

import app.event.KeyHolder
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.analytics.ApiClient.ResultStatus
import com.google.gson.Gson
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.Counter
import org.greenrobot.eventbus.EventBus

class CounterCache {
    private val lastFetched: MutableMap<String, Long> = mutableMapOf()
    val counters: MutableMap<String, Counter> = mutableMapOf()
    /**
     * A null, empty or unknown key gives a new default Counter that is not stored.
     */
    fun getCounter(key: String?): Counter {
        return if (key.isNullOrEmpty()) Counter()
        else counters.getOrElse(key) { Counter() }
    }

    fun fetchCounter(key: String?, callback: (Counter) -> Unit) {
        if (key.isNullOrEmpty()) {
            callback(Counter())
            return
        }
        var now = System.currentTimeMillis()
        // Example: a key stamped 30 s ago returns its stored counter with no request, and a
        // never-stamped key compares against 0, so it always fetches. If nothing is stored, the
        // callback is not called.
        if (now - (lastFetched[key] ?: 0) < 60 * 1000) {
            // Only fetch if over 60s since last
            val stored = counters[key]
            if (stored != null) {
                callback(stored)
            }
            return
        }
        ZodiacApp.apiClient.get(
            "/counter",
            mapOf("key" to key)
        ) { response ->
            if (response.status == ResultStatus.SUCC) {
                val counter = Gson().fromJson(
                    response.content,
                    Counter::class.java
                )
                putCounter(key, counter)
                EventBus.getDefault().post(KeyHolder(key))
                ZodiacApp.mainHandler.post { callback(counter) }
            } else {
                // Nothing is stored or stamped, so the next call tries again.
                ZodiacApp.mainHandler.post { callback(Counter()) }
                if (AppHelper.isOnline) {
                    AnalyticsLogger.logSysError("load_counter")
                }
            }
        }
    }

    fun clear() {
        lastFetched.clear()
        counters.clear()
    }

    fun putCounter(key: String, counter: Counter?) {
        counters[key] = counter ?: Counter()
        lastFetched[key] = System.currentTimeMillis()
    }
}
