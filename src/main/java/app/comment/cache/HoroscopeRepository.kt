/*
 * Holds the single horoscope fetched from the server for the current date and data source, with
 * loading and loaded flags that the inner loader and accessor share. fetch clears the cached
 * horoscope before it asks, so during a request the accessor reports nothing loaded. The answer
 * arrives as a HoroscopeHolder or HoroscopeLoadFailed event. The accessor reads the cached value
 * and decides whether a period's prediction comes from the secondary source, while getRating turns
 * a horoscope into per-aspect ratings with fixed fallbacks.
 */
package app.comment.cache

import app.analytics.AnalyticsLogger
import app.analytics.ApiClient.ResultStatus
import app.analytics.AppHelper
import app.event.HoroscopeHolder
import app.event.HoroscopeLoadFailed
import app.model.Aspect
import app.model.HoroscopePeriod
import app.model.Slot
import app.prefs.UserPrefs
import com.google.gson.Gson
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.horoscope.Horoscope
import org.greenrobot.eventbus.EventBus

class HoroscopeRepository {
    var horoscope: Horoscope? = null
    var loading = false
    var loaded = false
    val loader = HoroscopeLoader()
    val accessor = HoroscopeAccessor()

    /**
     * Clears loading too, so a later fetch is not blocked by the guard on loading.
     */
    fun reset() {
        horoscope = null
        loading = false
        loaded = false
    }

    inner class HoroscopeLoader {
        fun fetch() {
            // A second call while a request is out is dropped, not queued.
            if (loading) return

            loading = true
            horoscope = null
            loaded = false

            val params = mapOf(
                "source" to UserPrefs.dataSource,
                "date" to AppHelper.formatCurrentDate()
            )

            ZodiacApp.apiClient.get("/horoscope/v10541", params) { response ->
                var success = false
                // Success needs both a SUCC status and a non-null parse; a parse exception is
                // logged and then treated as a failure.
                try {
                    if (response.status == ResultStatus.SUCC) {
                        horoscope = Gson().fromJson(response.content, Horoscope::class.java)
                        if (horoscope != null) {
                            success = true
                            EventBus.getDefault().post(HoroscopeHolder(horoscope))
                        }
                    }
                } catch (ex: Exception) {
                    AnalyticsLogger.logThrowable(ex)
                }

                if (success) {
                    loaded = true
                } else {
                    loaded = false
                    EventBus.getDefault().post(HoroscopeLoadFailed())
                    // The system error is logged only while the device is online, so an offline
                    // failure only posts the event.
                    if (AppHelper.isOnline) {
                        AnalyticsLogger.logSysError("load_horoscope")
                    }
                }
                loading = false
            }
        }

        val isLoading: Boolean
            get() = loading
    }

    inner class HoroscopeAccessor {
        val horoscope: Horoscope?
            get() = this@HoroscopeRepository.horoscope

        val isLoaded: Boolean
            get() = loaded

        // True unless the prediction for the period comes from the secondary data source.
        fun isPrimarySource(period: HoroscopePeriod): Boolean {
            val dataSource = when (period) {
                HoroscopePeriod.TODAY -> horoscope?.today?.data_source
                HoroscopePeriod.TOMORROW -> horoscope?.tomorrow?.data_source
                HoroscopePeriod.WEEK -> horoscope?.week?.data_source
                HoroscopePeriod.MONTH -> horoscope?.month?.data_source
                HoroscopePeriod.YEAR, HoroscopePeriod.CHARACTERISTIC -> null
            }

            // A null or unknown source name falls through to true. For example, a data_source of
            // "secondary" uppercases to SECONDARY and returns false, while YEAR and CHARACTERISTIC
            // always give true.
            if (dataSource != null) {
                try {
                    return Slot.valueOf(dataSource.uppercase()) != Slot.SECONDARY
                } catch (ex: Exception) {
                    AnalyticsLogger.logThrowable(ex)
                }
            }

            return true
        }
    }

    companion object {
        fun getRating(horoscope: Horoscope, field: Aspect, period: HoroscopePeriod): Int {
            // Only TOMORROW reads the tomorrow entry, and every other period, WEEK included, reads
            // today. A missing entry or rating falls back to a fixed number per aspect, so VIBE
            // for WEEK with no today data gives 3.
            return if (period == HoroscopePeriod.TOMORROW) {
                when (field) {
                    Aspect.SEX -> horoscope.tomorrow?.rating_sex ?: 5
                    Aspect.VIBE -> horoscope.tomorrow?.rating_vibe ?: 4
                    Aspect.HUSTLE -> horoscope.tomorrow?.rating_hustle ?: 3
                    Aspect.SUCCESS -> horoscope.tomorrow?.rating_success ?: 2
                }
            } else {
                when (field) {
                    Aspect.SEX -> horoscope.today?.rating_sex ?: 4
                    Aspect.VIBE -> horoscope.today?.rating_vibe ?: 3
                    Aspect.HUSTLE -> horoscope.today?.rating_hustle ?: 2
                    Aspect.SUCCESS -> horoscope.today?.rating_success ?: 4
                }
            }
        }
    }
}
