/*
 * Gives the app HTTP access to its backend through one shared OkHttp client, whose interceptor
 * makes up to two attempts per request. The get and post helpers run each call on a background
 * thread and hand a Response to a callback. Before ordinary requests go out, initialize makes sure
 * a key and an encrypted endpoint are stored, fetching them from /ping and /endpoint when either
 * is missing, and then checks /min against the app's version code. The flags ready and connecting
 * carry that state: get and post fail at once while connecting, and run initialize first when not
 * ready.
 */
package app.analytics

import android.os.Build
import app.config.AppConfig
import app.comment.cache.CommentCache
import app.comment.cache.CompatibilityService
import app.comment.cache.CounterCache
import app.comment.cache.FeedbackRepository
import app.comment.cache.HoroscopeRepository
import app.comment.cache.LikeRequester
import app.comment.cache.MessageManager
import app.comment.cache.PollStore
import app.comment.cache.PostStore
import app.comment.cache.ReportSubmitter
import app.comment.cache.TrendStore
import app.comment.cache.WishRepository
import app.event.StatusHolder
import app.prefs.AppPrefs
import app.prefs.UserPrefs
import app.profile.UserProfile
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException

class ApiClient {
    /**
     * Sent as the request-from header on every request built in this class.
     */
    private val requestSource =  "zodiac-app"

    private val httpClient: OkHttpClient

    // Repositories ===============================================================================
    val horoscopes: HoroscopeRepository = HoroscopeRepository()

    /**
     * These stores live as long as the client; clearCaches resets horoscopes, posts, comments,
     * wishes, polls, trends, messages, feedback and counters, but not compatibility, reports,
     * likes or profileUploader.
     */
    val posts = PostStore()
    val comments = CommentCache()

    val compatibility = CompatibilityService()
    val wishes = WishRepository()
    val polls = PollStore()

    val trends = TrendStore()
    val messages = MessageManager()

    val feedback = FeedbackRepository()
    val reports = ReportSubmitter()

    val counters = CounterCache()
    val likes = LikeRequester()

    // States =====================================================================================
    val profileUploader = UserProfile.ProfileUploader()

    /**
     * True once initialize ends with SUCC or CLIENT_TOO_OLD; any other result leaves it false, so
     * the next get or post runs initialize again.
     */
    var ready: Boolean = false

    /**
     * True only while initialize runs; get and post answer FAIL immediately instead of waiting for
     * it.
     */
    var connecting: Boolean = false

    /**
     * Holds the device clock until syncTime replaces it with the server's "time" value after a
     * successful initialize; nothing in this class advances it afterwards.
     */
    var serverTime: Long = System.currentTimeMillis()


    /**
     * DENIED comes from a 403 seen by executeRequest; CLIENT_TOO_OLD comes only from
     * checkMinVersion.
     */
    enum class ResultStatus {
        SUCC, FAIL, DENIED, NO_INTERNET, CLIENT_TOO_OLD
    }

    /**
     * content holds the body on SUCC; on FAIL it is empty, an exception text or a localized error
     * string, depending on which path failed.
     */
    data class Response(val status: ResultStatus, val content: String = "")

    /**
     * The key and the endpoint are stored encrypted in AppPrefs and decrypted each time a request
     * is built.
     */
    object ApiKeyDecryptor {
        private val cipher = CipherHelper()

        @Throws(
            UnsupportedEncodingException::class,
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class
        )
        fun decrypt(encrypted: String): String {
            // Any of the declared exceptions propagates to the caller; inside the request methods
            // it lands in their catch block and becomes FAIL.
            return cipher.decryptCipherTextWithRandomIV(encrypted, "API_CIPHER_KEY_PLACEHOLDER")
        }
    }

    init {
        val builder = OkHttpClient().newBuilder()

        // OkHttp's own reconnect logic runs beneath the application interceptor added below, so
        // one attempt there can already include reconnects.
        builder.retryOnConnectionFailure(true)
        // These limits apply to each attempt, so a call that makes two attempts can take about
        // twice as long before it fails.
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.readTimeout(10, TimeUnit.SECONDS)
        builder.writeTimeout(10, TimeUnit.SECONDS)

        // Retries the request until it succeeds, at most twice
        builder.addInterceptor(Interceptor { chain ->
            val request: Request = chain.request()

            var response: okhttp3.Response? = null
            var responseOK = false
            // Starting at 1 with the test tryCount < 3 allows attempts 1 and 2 only.
            var tryCount = 1

            while (!responseOK && tryCount < 3) {
                try {
                    // An exception from an attempt is swallowed so the loop can try again; a
                    // non-2xx response also leaves responseOK false and leads to the second
                    // attempt.
                    response = chain.proceed(request)

                    responseOK = response!!.isSuccessful
                } catch (ignored: Exception) {
                }

                tryCount++
            }

            // The last response is returned even when it is unsuccessful, so callers still read
            // codes such as 403.
            response!!
        })

        httpClient = builder.build()
    }

    /**
     * Bootstrap request used by initialize's helpers and syncTime. It targets the fixed AppConfig
     * base URL, not the stored endpoint, and adds the api-key header only when usePublicKey is
     * set, so /ping can run before any key exists.
     */
    private fun executeRequest(path: String, usePublicKey: Boolean, listener: (Response) -> Unit) {
        val executor = Executors.newCachedThreadPool()
        executor.execute {
            try {
                // For "/min" this yields base +
                // "/min?platform=android&app=<package>&version=<code>&...&", ending in a trailing
                // ampersand.
                var urlString: String = AppConfig.INSTANCE.getApiUrl() + path + "?"
                for ((key, value) in buildBaseParams()) {
                    urlString += "$key=$value&"
                }

                // The whole URL is lowercased, query included, so values such as the zodiac name
                // are sent in lower case.
                val requestBuilder: Request.Builder = Request.Builder()
                    .url(urlString.lowercase())
                    .header("request-from", requestSource)

                if (usePublicKey) {
                    requestBuilder.header("api-key", ApiKeyDecryptor.decrypt(AppPrefs.instance.getApiKey()!!))
                }

                val response: okhttp3.Response = httpClient.newCall(requestBuilder.build()).execute()
                // Only 200 counts as success. A 403 becomes DENIED without an exception, which
                // lets the version check react to it, and every other code is thrown into the
                // catch below.
                if (response.code == 200) {
                    listener(Response(ResultStatus.SUCC, response.body!!.string()))

                    AnalyticsLogger.logEventMap("sys_http_status", mapOf("status" to "data_success"))
                } else if (response.code == 403) {
                    listener(Response(ResultStatus.DENIED))
                } else {
                    throw Exception("HTTP Error " + response.code + " - " + path)
                }
            } catch (exp: Exception) {
                // Unlike in get and post, FAIL content here is the localized general error text.
                // Listeners run on the executor thread, not the main thread.
                val err: String = ZodiacApp.instance.getString(R.string.toast_error_http_general)
                listener(Response(ResultStatus.FAIL, err))

                // Failures are logged only when the device reports being online.
                if (AppHelper.isOnline) {
                    AnalyticsLogger.logEventMap("sys_http_status", mapOf("status" to "data_failure"))
                }
            }
        }
    }

    // GET ========================================================================================

    fun get(uri: String, params: Map<String, Any> = emptyMap(), listener: (Response) -> Unit = {}) = get(uri, params, listener, true)

    // After a 403, ping refreshes the key and the request is sent once more; a second 403 fails.
    private fun get(uri: String, params: Map<String, Any>, listener: (Response) -> Unit, retry: Boolean) {
        if (connecting) {
            listener(Response(ResultStatus.FAIL))
            return
        }

        val sendRequest: () -> Unit = {
            val executor = Executors.newCachedThreadPool()
            executor.execute {
                try {
                    // The base URL here is the endpoint fetched by ping. Caller params come before
                    // the base params: for get("/posts", mapOf("page" to 2)) the URL is endpoint +
                    // "/posts?page=2&platform=android&...&".
                    var urlString: String = ApiKeyDecryptor.decrypt(AppPrefs.instance.getApiEndpoint()!!) + uri + "?"

                    for ((key, value) in params) {
                        urlString += "$key=$value&"
                    }

                    for ((key, value) in buildBaseParams()) {
                        urlString += "$key=$value&"
                    }

                    val requestBuilder = Request.Builder()
                        .url(urlString.lowercase())
                        .header("request-from", requestSource)
                        .header("api-key", ApiKeyDecryptor.decrypt(AppPrefs.instance.getApiKey()!!))
                        .header("app-debug", false.toString())

                    val response: okhttp3.Response = httpClient.newCall(requestBuilder.build()).execute()
                    if (response.code == 200) {
                        listener(Response(ResultStatus.SUCC, response.body!!.string()))

                        AnalyticsLogger.logEventMap("sys_http_status", mapOf("status" to "data_success"))
                    } else if (response.code == 403 && retry) {
                        ping {
                            if (it) {
                                get(uri, params, listener, false)
                            } else {
                                listener(Response(ResultStatus.FAIL))
                            }
                        }
                    } else {
                        throw Exception("HTTP Error " + response.code + " - " + uri)
                    }
                } catch (exp: Exception) {
                    // exp.toString() gives the class and message, for example
                    // "java.lang.Exception: HTTP Error 500 - /posts".
                    listener(Response(ResultStatus.FAIL, exp.toString()))

                    if (AppHelper.isOnline) {
                        AnalyticsLogger.logEventMap("sys_http_status", mapOf("status" to "data_failure"))
                    }
                }
            }
        }

        // When not ready, the request waits for a fresh initialize and fails unless that returns
        // SUCC. A CLIENT_TOO_OLD result also gives FAIL here, although it leaves ready true for
        // later calls.
        if (ready) {
            sendRequest()
        } else {
            initialize {
                if (it == ResultStatus.SUCC) {
                    sendRequest()
                } else {
                    listener(Response(ResultStatus.FAIL))
                }
            }
        }
    }

    // POST =======================================================================================
    fun post(uri: String, params: Map<String, String> = emptyMap(), listener: (Response) -> Unit = {}) = post(uri, params, listener, true)

    // As get: one more send after a 403 and a successful ping.
    private fun post(uri: String, params: Map<String, String>, listener: (Response) -> Unit, retry: Boolean) {
        // Same early rejection as get, but here it is also logged as an IllegalStateException.
        if (connecting) {
            AnalyticsLogger.logThrowable(IllegalStateException("posting data while still connecting remote"))
            listener(Response(ResultStatus.FAIL))
            return
        }

        val sendRequest: () -> Unit = {
            val executor = Executors.newCachedThreadPool()
            executor.execute {
                try {
                    // Params travel as a form-encoded body. The base params that get adds to its
                    // query string are not sent with a post.
                    val formBody: FormBody.Builder = FormBody.Builder().also {
                        for ((key, value) in params) {
                            it.add(key, value)
                        }
                    }

                    // Only the URL is lowercased; form values keep their case.
                    val urlStr: String = ApiKeyDecryptor.decrypt(AppPrefs.instance.getApiEndpoint()!!) + uri
                    val requestBuilder: Request.Builder = Request.Builder()
                        .url(urlStr.lowercase())
                        .header("request-from", requestSource)
                        .header("api-key", ApiKeyDecryptor.decrypt(AppPrefs.instance.getApiKey()!!))
                        .header("app-debug", false.toString())
                        .post(formBody.build())

                    val response: okhttp3.Response = httpClient.newCall(requestBuilder.build()).execute()

                    if (response.code == 200) {
                        listener(Response(ResultStatus.SUCC, response.body!!.string()))

                        AnalyticsLogger.logEventMap("sys_http_status", mapOf("status" to "data_success"))
                    } else if (response.code == 403 && retry) {
                        ping {
                            if (it) {
                                post(uri, params, listener, false)
                            } else {
                                listener(Response(ResultStatus.FAIL))
                            }
                        }
                    } else {
                        throw Exception("HTTP Error " + response.code + " - " + uri)
                    }
                } catch (exp: Exception) {
                    listener(Response(ResultStatus.FAIL, exp.toString()))

                    if (AppHelper.isOnline) {
                        AnalyticsLogger.logEventMap("sys_http_status", mapOf("status" to "data_failure"))
                    }
                }
            }
        }

        if (ready) {
            sendRequest()
        } else {
            initialize {
                if (it == ResultStatus.SUCC) {
                    sendRequest()
                } else {
                    listener(Response(ResultStatus.FAIL))
                }
            }
        }
    }

    // INITIALIZATION =============================================================================
    fun initialize(listener: (ResultStatus) -> Unit = {}) {
        // Post paging restarts at page 0 on every initialize, including the restart after a DENIED
        // version check.
        posts.setPage(0)

        // Setting connecting before any network call makes concurrent get and post calls fail
        // rather than send with a stale key.
        ready = false
        connecting = true

        // Every outcome of initialize ends here. It clears connecting and counts CLIENT_TOO_OLD as
        // ready, so requests still go out. It then notifies the caller and posts a StatusHolder to
        // EventBus subscribers.
        val markReady: (ResultStatus) -> Unit = {
            connecting = false
            ready = it == ResultStatus.SUCC || it == ResultStatus.CLIENT_TOO_OLD
            listener(it)

            EventBus.getDefault().post(StatusHolder(it))

            if (it == ResultStatus.SUCC) {
                // Server time is fetched only after a full SUCC, not after CLIENT_TOO_OLD.
                syncTime()
            }

            if (!ready && AppHelper.isOnline) {
                AnalyticsLogger.logSysError("init_connect")
            }
        }

        // A DENIED from /min means the stored key was refused: ping fetches a new key and
        // endpoint, then initialize starts over with the same listener. Every other result, FAIL
        // included, goes straight to markReady.
        val matchVersion: () -> Unit = {
            checkMinVersion {
                if (it == ResultStatus.DENIED) {
                    ping {
                        if (it) {
                            initialize(listener)
                        } else {
                            markReady(ResultStatus.FAIL)
                        }
                    }
                } else {
                    markReady(it)
                }
            }
        }

        // If either stored value is absent, ping fetches both before the version check. Otherwise
        // the stored ones are tried first and refreshed only after a DENIED.
        if ((AppPrefs.instance.getApiKey() == null) || (AppPrefs.instance.getApiEndpoint() == null)) {
            ping {
                if (it) {
                    matchVersion()
                } else {
                    markReady(ResultStatus.FAIL)
                }
            }
        } else {
            matchVersion()
        }
    }

    private fun checkMinVersion(resultListener: (ResultStatus) -> Unit) {
        executeRequest("/min", true) {
            when (it.status) {
                ResultStatus.SUCC -> {
                    // Example: min 120 with versionCode 118 gives CLIENT_TOO_OLD; min 118 with 118
                    // gives SUCC; a versionCode below 1 always passes. A body without an integer
                    // "min" throws inside executeRequest's try block, whose catch calls this same
                    // callback again with FAIL.
                    val remoteCode: Int = JSONObject(it.content).getInt("min")
                    val currentCode: Int = ZodiacApp.versionCode
                    resultListener(if (currentCode < 1 || remoteCode <= currentCode) {
                        ResultStatus.SUCC
                    } else {
                        ResultStatus.CLIENT_TOO_OLD
                    })
                }
                else -> resultListener(it.status)
            }
        }
    }

    /**
     * Runs two steps in order. /ping, sent without a key header, returns the key, which is stored
     * as received. /endpoint is then called with that key. The listener gets true only if both
     * succeed; if the second step fails, the new key stays stored.
     */
    private fun ping(listener: (Boolean) -> Unit) {
        executeRequest("/ping", false) {
            if (it.status == ResultStatus.SUCC) {
                AppPrefs.instance.setApiKey(it.content)

                executeRequest("/endpoint", true) {
                    if (it.status == ResultStatus.SUCC) {
                        AppPrefs.instance.setApiEndpoint(it.content)
                        listener(true)
                    } else {
                        // The error is logged only when no endpoint has ever been stored, so a
                        // failed refresh while an old endpoint exists goes unlogged.
                        if (AppPrefs.instance.getApiEndpoint() == null && AppHelper.isOnline) {
                            AnalyticsLogger.logSysError("request_api_endpoint")
                        }

                        listener(false)
                    }
                }
            } else {
                if (AppPrefs.instance.getApiKey() == null && AppHelper.isOnline) {
                    AnalyticsLogger.logSysError("request_api_key")
                }

                listener(false)
            }
        }
    }

    /**
     * Added as query parameters to every executeRequest and get call, for example
     * platform=android&version=57&android=33&timezone=2.
     */
    private fun buildBaseParams(): Map<String, String> {
        return mutableMapOf<String, String>().apply {
            put("platform", "android")
            put("app", ZodiacApp.instance.packageName)
            put("version", ZodiacApp.versionCode.toString())
            put("android", Build.VERSION.SDK_INT.toString())
            put("timezone", AppHelper.getTimeZoneOffsetHours().toString())

            // Profile fields are added only after a zodiac sign has been chosen; gender is read
            // with the PRIVATE birthday scope.
            if (AppPrefs.instance.isZodiacChosen()) {
                put("zodiac", UserPrefs.zodiac.name)
                put("gender", UserProfile.getGender(UserProfile.BirthdayScope.PRIVATE).name)
                put("age", UserProfile.age.toString())
            }
        }
    }

    /**
     * A failed status is ignored and serverTime keeps its value; a malformed body is logged
     * instead.
     */
    private fun syncTime() {
        executeRequest("/timestamp", true) {
            if (it.status == ResultStatus.SUCC) {
                try {
                    val jsonObject = JSONObject(it.content)
                    serverTime = jsonObject.getLong("time")
                } catch (exp: Exception) {
                    AnalyticsLogger.logThrowable(exp)
                }
            }
        }
    }

    // CACHE MANAGEMENT ===========================================================================
    fun clearCaches() {
        // Only content caches are reset. ready, connecting, serverTime and the stored key and
        // endpoint are left alone, so this does not trigger a new initialize.
        horoscopes.reset()
        posts.clear()

        comments.clearAll()

        wishes.clearAll()
        polls.reset()

        trends.reset()
        messages.clear()

        feedback.clear()
        counters.clear()
    }
}
