/*
 * Pulls a fixed set of remote flags and numbers from Firebase Remote Config and caches them in a
 * private SharedPreferences file, so reads never wait on the network. fetchRemoteConfig checks the
 * default table, sets a one-day minimum fetch interval and starts fetchAndActivate. FetchCallback
 * then copies each enum key's remote value into preferences, picking the typed store method from
 * the type of that key's default. The getters read only those preferences and fall back to
 * DEFAULTS until a successful fetch has written a value.
 */
package app.notify

import android.content.Context
import android.content.SharedPreferences
import app.analytics.AnalyticsLogger
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.mivelor.zodiac.ZodiacApp
import java.util.Locale
import java.util.concurrent.TimeUnit

object RemoteConfig {

    /**
     * The runtime type of each default also chooses how the remote value is parsed and stored, so
     * SYSTEM_MIN_SDK_VERSION's Int 24 goes through asLong and putLong.
     */
    private val DEFAULTS = mapOf(
        RemoteKey.AD_ARTICLE_CARD_ENABLE to false,
        RemoteKey.AD_ARTICLE_EXIT_ENABLE to true,
        RemoteKey.AD_HOROSCOPE_ENABLE to true,
        RemoteKey.AD_MODULE_EXIT_ENABLE to false,
        RemoteKey.AD_SPLASH_ENABLE to true,
        RemoteKey.AD_USE_INTERSTITIAL to true,
        RemoteKey.SYSTEM_MIN_SDK_VERSION to 24,
    )

    enum class RemoteKey {
        AD_ARTICLE_CARD_ENABLE, AD_ARTICLE_EXIT_ENABLE, AD_HOROSCOPE_ENABLE,
        AD_MODULE_EXIT_ENABLE, AD_SPLASH_ENABLE, AD_USE_INTERSTITIAL,
        SYSTEM_MIN_SDK_VERSION,
    }

    /**
     * Setup failures are logged instead of thrown, so callers need no error handling.
     */
    fun fetchRemoteConfig() {
        try {
            validateDefaults()
            val config = FirebaseRemoteConfig.getInstance()
            val settings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(TimeUnit.DAYS.toSeconds(1))
                .build()
            config.setConfigSettingsAsync(settings)
            // Completion arrives asynchronously, and nothing is stored in preferences unless
            // FetchCallback sees a successful task.
            config.fetchAndActivate().addOnCompleteListener(FetchCallback(config))
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }

    class FetchCallback(private val config: FirebaseRemoteConfig) : OnCompleteListener<Boolean> {
        override fun onComplete(task: Task<Boolean>) {
            if (task.isSuccessful) {
                // An empty prefix returns every key in the activated config, which lets the loop
                // detect keys that are absent remotely.
                val keys = config.getKeysByPrefix("")
                for (k in RemoteKey.values()) {
                    // Remote keys are the lowercase enum names, so AD_SPLASH_ENABLE is looked up
                    // as ad_splash_enable. A missing key is logged and its previously stored value
                    // is left untouched.
                    if (!keys.contains(k.name.lowercase())) {
                        AnalyticsLogger.logThrowable(IllegalStateException("$k is not defined remotely"))
                        continue
                    }
                    try {
                        val value = config.getValue(k.name.lowercase())
                        // A key without a default matches no branch and is skipped, and a parse
                        // failure for one key is logged without stopping the rest.
                        when (DEFAULTS[k]) {
                            is Boolean -> storeBoolean(k, value.asBoolean())
                            is Long, is Int -> storeLong(k, value.asLong())
                            is Double, is Float -> storeDouble(k, value.asDouble())
                            is String -> storeString(k, value.asString())
                        }
                    } catch (e: Exception) {
                        AnalyticsLogger.logThrowable(e)
                    }
                }
            } else {
                AnalyticsLogger.logSysError("load_remote_config")
            }
        }
    }

    /**
     * Problems are only logged, so a bad table never blocks the fetch.
     */
    private fun validateDefaults() {
        for (k in RemoteKey.values()) {
            if (!DEFAULTS.containsKey(k)) {
                AnalyticsLogger.logThrowable(IllegalStateException("$k does not have default value"))
                continue
            }
            when (DEFAULTS[k]) {
                is Boolean, is Long, is Int, is Double, is Float, is String -> {}
                else -> AnalyticsLogger.logThrowable(IllegalStateException("unsupported type of default value: $k -> ${DEFAULTS[k]}"))
            }
        }
    }

    /**
     * The file is resolved on every access through the application instance, so ZodiacApp.instance
     * must already be set.
     */
    private val prefs: SharedPreferences
        get() = ZodiacApp.instance.applicationContext.getSharedPreferences("remote_config_prefs", Context.MODE_PRIVATE)

    private fun storeBoolean(k: RemoteKey, v: Boolean) {
        prefs.edit().putBoolean(k.prefKey(), v).apply()
    }

    private fun storeDouble(k: RemoteKey, v: Double) {
        // The value is narrowed to single precision before it is stored.
        prefs.edit().putFloat(k.prefKey(), v.toFloat()).apply()
    }

    private fun storeLong(k: RemoteKey, v: Long) {
        prefs.edit().putLong(k.prefKey(), v).apply()
    }

    private fun storeString(k: RemoteKey, v: String) {
        prefs.edit().putString(k.prefKey(), v).apply()
    }

    fun getBoolean(k: RemoteKey): Boolean {
        try {
            // Returns the stored value, or the table default if none is stored. A key whose
            // default is not Boolean, or any read error, is logged and yields false.
            val default = DEFAULTS[k] ?: false
            if (default is Boolean) {
                return prefs.getBoolean(k.prefKey(), default)
            } else {
                throw IllegalArgumentException("try to get boolean value with a non-boolean key")
            }
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
            return false
        }
    }

    fun getLong(k: RemoteKey): Long {
        try {
            // Int defaults are widened, so SYSTEM_MIN_SDK_VERSION reads as 24L until a fetch
            // stores a remote number. Non-numeric defaults and errors are logged and give 0L.
            val default = DEFAULTS[k] ?: 0L
            return when (default) {
                is Int -> prefs.getLong(k.prefKey(), default.toLong())
                is Long -> prefs.getLong(k.prefKey(), default)
                else -> throw IllegalArgumentException("try to get long value with a non-long key")
            }
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
            return 0L
        }
    }

    /**
     * Builds the preference key, for example remote_config_ad_splash_enable for AD_SPLASH_ENABLE.
     */
    private fun RemoteKey.prefKey() = "remote_config_${name.lowercase(Locale.ROOT)}"
}
