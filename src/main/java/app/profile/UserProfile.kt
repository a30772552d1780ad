/*
 * Keeps the user's profile (name, gender, birthday, avatar source, ids, install referrer) as
 * key/value entries in Prefs, read and written through property accessors, so every value survives
 * restarts and is shared by all callers of the singleton. A Facebook Graph request fills in id,
 * name, gender and birthday. The avatar comes from either a Facebook picture or a locally saved
 * bitmap; the bitmap is uploaded to MediaStorage, its URL is stored, and ProfileUploader then
 * posts it to the server. Gender and birthday are kept in display and private copies, so a reset
 * clears what is shown but keeps the last known value for age. uploadStatistics waits for the
 * advertising id that fetchAdvertisingId stores, and its success response supplies the user id
 * that the other uploads require.
 */
package app.profile

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import app.analytics.AnalyticsLogger
import app.analytics.ApiClient
import app.analytics.AppHelper
import app.glide.DrawableRequestListener
import app.glide.GlideApp
import app.model.Gender
import app.notify.MediaStorage
import app.notify.TopicSubscriber
import app.prefs.AppPrefs
import app.prefs.RatingPrefs
import app.prefs.UserPrefs
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.pixplicity.easyprefs.library.Prefs
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.User
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

object UserProfile {

    /**
     * Selects which stored copy of the birthday or gender is read: DISPLAY is cleared by
     * resetProfile, while PRIVATE keeps the last known value.
     */
    enum class BirthdayScope {
        PRIVATE, DISPLAY
    }

    /**
     * Persisted by constant name, so renaming a constant makes valueOf throw on values already
     * stored.
     */
    enum class AvatarType {
        NONE, FACEBOOK, CUSTOM
    }

    val userId: String?
        get() = profileUserId

    /**
     * valueOf throws IllegalArgumentException if the stored string is not one of the constant
     * names.
     */
    var avatarType: AvatarType
        get() = AvatarType.valueOf(Prefs.getString("profile_user_avatar_type", AvatarType.NONE.name))
        set(avatarType) {
            Prefs.putString("profile_user_avatar_type", avatarType.name)
        }

    /**
     * A known display gender scores 60, otherwise 30, and a parseable display birthday adds 40.
     * For example, an unknown gender with a birthday gives 30 + 40 = 70, and both present give
     * 100.
     */
    fun getProfileCompleteness(): Int {
        val genderScore = if (getGender() != Gender.UNKNOWN) 60 else 30
        return if (parseBirthday() != null) genderScore + 40 else genderScore
    }

    /**
     * FACEBOOK rebuilds the URL on every read and yields null without a valid token or saved
     * Facebook id. CUSTOM yields the stored remote URL, which stays null until
     * uploadPendingCustomAvatar's callback stores it.
     */
    val avatarUrl: String?
        get() = when (avatarType) {
            AvatarType.NONE -> null
            AvatarType.FACEBOOK -> buildFacebookAvatarUrl()
            AvatarType.CUSTOM -> userAvatar
        }

    /**
     * The fallback suffix is generated once and persisted, so the label stays the same across
     * calls. Passing false returns an empty string, which the uploaders send when no name is
     * saved.
     */
    fun getDisplayName(withDefault: Boolean = true): String {
        return when {
            hasUserName() -> profileUserName!!
            withDefault -> "User # " + getOrCreateDefaultName()
            else -> ""
        }
    }

    fun isFacebookLoggedIn(): Boolean {
        val token = AccessToken.getCurrentAccessToken()
        return token != null && !token.isExpired
    }

    fun isOddUserGroup(): Boolean {
        return UserPrefs.group % 2 == 1
    }

    /**
     * Requires a group above 800 and more than 5 recorded open days; openDays!! throws if that
     * list is null.
     */
    fun usesPostPreview(): Boolean {
        return UserPrefs.group > 800 && AppPrefs.instance.openDays!!.size > 5
    }

    fun isProfileComplete(): Boolean {
        return getGender() != Gender.UNKNOWN && parseBirthday() != null
    }

    fun hasUserName(): Boolean {
        return profileUserName != null
    }

    /**
     * A new pool is created on each call, and the id is written to Prefs from that background
     * thread. A null id is still stored (after logging), while an exception leaves the previous
     * value untouched, and deviceId reads whatever is stored.
     */
    fun fetchAdvertisingId() {
        val executor = Executors.newCachedThreadPool()
        executor.execute {
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(ZodiacApp.instance.applicationContext)
                advertisingId = info.id
                if (info.id == null) AnalyticsLogger.logThrowable(IllegalStateException("null advertising id"))
            } catch (ex: Exception) {
                return@execute
            }
        }
    }

    /**
     * Only a response error calls failure. Otherwise each field is read in its own try block, so
     * one missing field does not stop the others, and success is called even when some fields
     * failed. Id and name failures are logged, while gender and birthday failures are dropped.
     */
    fun fetchFacebookProfile(
        token: AccessToken,
        success: () -> Unit = {},
        failure: () -> Unit = {}
    ) {
        val request = GraphRequest.newMeRequest(
            token
        ) { jsonObject, response ->
            if (response.error != null) {
                failure()
                return@newMeRequest
            }
            try {
                saveFacebookId(jsonObject!!.getString("id"))
            } catch (ex: Exception) {
                AnalyticsLogger.logThrowable(ex)
            }
            try {
                saveUserName(jsonObject!!.getString("name"))
            } catch (ex: Exception) {
                AnalyticsLogger.logThrowable(ex)
            }
            try {
                // Upper-casing with Locale.ROOT maps a value such as "male" to MALE; a value with
                // no matching constant throws and leaves the stored gender unchanged.
                setGender(
                    Gender.valueOf(
                        jsonObject!!.getString("gender").uppercase(
                            Locale.ROOT
                        )
                    )
                )
            } catch (ignore: Exception) {
            }
            try {
                // A birthday string that does not fully match MM/dd/yyyy fails to parse and leaves
                // both stored birthdays untouched.
                val dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
                val birthday = dateFormat.parse(jsonObject!!.getString("birthday"))
                setBirthday(birthday)
            } catch (ignore: Exception) {
            }
            success()
        }
        val parameters = Bundle()
        // Limits the response to the four fields read in the callback above.
        parameters.putString("fields", "id,name,gender,birthday")
        request.parameters = parameters
        request.executeAsync()
    }

    /**
     * Does nothing unless logged in. The picture is copied to a file named after the Facebook id,
     * replacing any previous one. Any failure is dropped silently, which can leave no file;
     * loadAvatar then falls back to the remote URL.
     */
    fun downloadFacebookAvatar() {
        if (!isFacebookLoggedIn()) {
            return
        }
        val executor = Executors.newCachedThreadPool()
        executor.execute {
            try {
                val avatarUrl = URL(buildFacebookAvatarUrl())
                val inputStream = avatarUrl.openStream()
                inputStream.use { input ->
                    val outputFile = buildFacebookAvatarFile()
                    outputFile.delete()
                    FileOutputStream(outputFile).use { output -> input.copyTo(output) }
                }
            } catch (ex: Exception) {
                return@execute
            }
        }
    }

    fun saveCustomAvatar(bitmap: Bitmap?) {
        if (bitmap == null) {
            return
        }
        // The file name is built from deviceId, so a null advertising id yields "null.jpeg".
        val outputFile = customAvatarFile
        outputFile.delete()
        FileOutputStream(outputFile).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
        }
        // Storing CUSTOM with a null URL is what makes uploadPendingCustomAvatar start the upload.
        setAvatarSource(AvatarType.CUSTOM, null)
        uploadPendingCustomAvatar()
    }

    /**
     * A null date clears only the display copy, so the private birthday, and age, survive. A date
     * is written to both copies as MM/dd/yyyy, the format parseBirthday reads.
     */
    fun setBirthday(birthday: Date?) {
        if (birthday == null) {
            birthdayDisplay = null
        } else {
            var birthdayString: String? = null
            try {
                val privateDateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
                birthdayString = privateDateFormat.format(birthday)
            } catch (ignore: Exception) {
            }
            birthdayDisplay = birthdayString
            if (birthdayString != null) birthdayPrivate = birthdayString
        }
    }

    fun getGenderUpperCase(): String {
        return getGender().name.uppercase(Locale.ROOT)
    }

    // Uploads the locally saved custom avatar when no remote URL is stored yet.
    fun uploadPendingCustomAvatar() {
        if (avatarType != AvatarType.CUSTOM) return
        if (userAvatar != null) return

        // The callback stores the URL while keeping CUSTOM, so later calls return early at the
        // check above, and then posts the URL to the server.
        MediaStorage.uploadAvatar(customAvatarFile) { url ->
            setAvatarSource(AvatarType.CUSTOM, url)
            ZodiacApp.apiClient.profileUploader.uploadAvatar()
        }
    }

    /**
     * Writes CUSTOM straight into both gender copies; the free text is kept under its own key and
     * read back through customGender.
     */
    fun setCustomGender(custom: String) {
        genderDisplay = Gender.CUSTOM.name
        genderPrivate = Gender.CUSTOM.name
        profileGenderCustom = custom
    }

    fun saveUserId(id: String) {
        profileUserId = id
    }

    /**
     * Clears name, Facebook id and avatar URL, but UNKNOWN gender and a null birthday only
     * overwrite the display copies. The private gender and birthday, custom gender text, user id
     * and advertising id remain.
     */
    fun resetProfile() {
        setGender(Gender.UNKNOWN)
        saveUserName(null)
        setBirthday(null)
        saveFacebookId(null)
        setAvatarSource(AvatarType.NONE)
    }

    /**
     * Reads the private birthday, so age still reflects the last known birthday after
     * resetProfile.
     */
    val age: Int
        get() = AppHelper.getAge(parseBirthday(BirthdayScope.PRIVATE))

    fun parseBirthday(mode: BirthdayScope = BirthdayScope.DISPLAY): Date? {
        val birthdayText = when (mode) {
            BirthdayScope.DISPLAY -> birthdayDisplay
            BirthdayScope.PRIVATE -> birthdayPrivate
        }
        return try {
            val dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
            // An unset value becomes an empty string, which fails to parse and makes the method
            // return null.
            dateFormat.parse(birthdayText ?: "")
        } catch (ignore: Exception) {
            null
        }
    }

    /**
     * NONE shows the zodiac placeholder at once. Otherwise the local file is loaded with memory
     * and disk caches off, so a file rewritten under the same name is read fresh. If the load
     * fails, the remote URL is tried, and complete runs once on either path.
     */
    fun loadAvatar(
        view: ImageView,
        complete: () -> Unit = {}
    ) {
        val placeholderId = AppHelper.getResourceId("zodiac_avatar_" + UserPrefs.zodiacName, "drawable")
        val file = when (avatarType) {
            AvatarType.NONE -> {
                view.setImageResource(placeholderId)
                complete()
                return
            }
            AvatarType.FACEBOOK -> buildFacebookAvatarFile()
            AvatarType.CUSTOM -> customAvatarFile
        }
        val uri = Uri.fromFile(file)
        GlideApp.with(ZodiacApp.instance.applicationContext)
            .load(uri)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .listener(
                object : DrawableRequestListener() {
                    override fun onFailed() {
                        // The fallback load is posted to mainHandler before it touches the view.
                        ZodiacApp.mainHandler.post {
                            loadImageWithFallback(
                                view = view,
                                url = avatarUrl,
                                placeholder = placeholderId,
                                success = complete,
                                failure = complete
                            )
                        }
                    }

                    override fun onReady() {
                        complete()
                    }
                }
            )
            .into(view)
    }

    /**
     * A null or empty URL calls failure without touching the view, so any image already there
     * stays. Otherwise gs URLs are resolved to a storage reference, both caches are enabled, and
     * the placeholder is shown while loading, on error and for a null model.
     */
    fun loadImageWithFallback(
        view: ImageView,
        url: String?,
        placeholder: Int,
        success: () -> Unit = {},
        failure: () -> Unit = {}
    ) {
        if (url.isNullOrEmpty()) {
            failure()
            return
        }
        GlideApp.with(ZodiacApp.instance.applicationContext)
            .load(
                if (MediaStorage.isGsUrl(url)) MediaStorage.getStorageReference(url) else url
            )
            .listener(object : DrawableRequestListener() {
                override fun onFailed() {
                    failure()
                }

                override fun onReady() {
                    success()
                }
            })
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(placeholder)
            .error(placeholder)
            .fallback(placeholder)
            .into(view)
    }

    /**
     * Creates the directory on each access if it is missing; mkdir creates only this one level
     * inside filesDir.
     */
    val avatarDirectory: File
        get() {
            val dir = File(ZodiacApp.instance.filesDir, "avatar/")
            if (!dir.exists()) dir.mkdir()
            return dir
        }

    /**
     * A missing avatar is sent as an empty string, and the FCM token and device id are passed
     * through even when null.
     */
    fun createUser(): User {
        return User(
            getDisplayName(), avatarUrl ?: "", getGender(), UserPrefs.zodiac,
            TopicSubscriber.fcmToken, deviceId
        )
    }

    /**
     * The path follows deviceId, so a changed advertising id resolves to a different file.
     */
    val customAvatarFile: File
        get() = File(avatarDirectory, deviceId + ".jpeg")

    /**
     * The display copy always takes the new value, but UNKNOWN never overwrites the private copy.
     */
    fun setGender(gender: Gender) {
        genderDisplay = gender.name
        if (gender != Gender.UNKNOWN) {
            genderPrivate = gender.name
        }
    }

    /**
     * Reuses BirthdayScope to pick the gender copy; valueOf throws if the stored name matches no
     * constant.
     */
    fun getGender(mode: BirthdayScope = BirthdayScope.DISPLAY): Gender {
        val genderText = when (mode) {
            BirthdayScope.DISPLAY -> genderDisplay
            BirthdayScope.PRIVATE -> genderPrivate
        }
        return Gender.valueOf(genderText)
    }

    val customGender: String?
        get() = profileGenderCustom

    fun saveUserName(name: String?) {
        profileUserName = name
    }

    fun saveFacebookId(id: String?) {
        profileFacebookId = id
    }

    val facebookId: String?
        get() = profileFacebookId

    var defaultName: String?
        get() = Prefs.getString("profile_default_name", null)
        set(defaultName) {
            Prefs.putString("profile_default_name", defaultName)
        }

    fun getOrCreateDefaultName(): String {
        // Generated lazily as 8 random alphanumeric characters, then reused on every later call.
        if (defaultName == null) defaultName = AppHelper.randomAlphanumeric(8)
        return defaultName!!
    }

    var userAvatar: String?
        get() = Prefs.getString("profile_user_avatar", null)
        set(userAvatar) {
            Prefs.putString("profile_user_avatar", userAvatar)
        }

    val referrer: String?
        get() = installReferrer

    /**
     * A stored URL with type NONE is treated as a Facebook avatar.
     */
    fun migrateAvatarType() {
        if (avatarType == AvatarType.NONE && userAvatar != null) {
            avatarType = AvatarType.FACEBOOK
        }
    }

    var birthdayDisplay: String?
        get() = Prefs.getString("profile_birthday_display", null)
        set(birthdayDisplay) {
            Prefs.putString("profile_birthday_display", birthdayDisplay)
        }

    var birthdayPrivate: String?
        get() = Prefs.getString("profile_birthday_private", null)
        set(birthdayPrivate) {
            Prefs.putString("profile_birthday_private", birthdayPrivate)
        }

    var advertisingId: String?
        get() = Prefs.getString("profile_advertising_id", null)
        /**
         * The private setter leaves fetchAdvertisingId as the only writer.
         */
        private set(profileAdvertisingId) {
            Prefs.putString("profile_advertising_id", profileAdvertisingId)
        }

    val deviceId: String?
        get() = advertisingId

    /**
     * Defaults to UNKNOWN's name, so getGender works before anything is saved.
     */
    var genderPrivate: String
        get() = Prefs.getString("profile_gender_private", Gender.UNKNOWN.name)
        set(genderPrivate) {
            Prefs.putString("profile_gender_private", genderPrivate)
        }

    var genderDisplay: String
        get() = Prefs.getString("profile_gender_display", Gender.UNKNOWN.name)
        set(genderDisplay) {
            Prefs.putString("profile_gender_display", genderDisplay)
        }

    var profileUserName: String?
        get() = Prefs.getString("profile_user_name", null)
        set(profileUserName) {
            Prefs.putString("profile_user_name", profileUserName)
        }

    var profileUserId: String?
        get() = Prefs.getString("profile_user_id", null)
        set(profileUserId) {
            Prefs.putString("profile_user_id", profileUserId)
        }

    var profileGenderCustom: String?
        get() = Prefs.getString("profile_gender_custom", null)
        set(profileGenderCustom) {
            Prefs.putString("profile_gender_custom", profileGenderCustom)
        }

    var profileFacebookId: String?
        get() = Prefs.getString("profile_facebook_id", null)
        set(profileFacebookId) {
            Prefs.putString("profile_facebook_id", profileFacebookId)
        }

    var installReferrer: String?
        get() = Prefs.getString("profile_install_referrer", null)
        set(installReferrer) {
            Prefs.putString("profile_install_referrer", installReferrer)
        }

    private fun buildFacebookAvatarFile(): File {
        // A missing Facebook id gives the file name "null.jpeg".
        return File(avatarDirectory, facebookId + ".jpeg")
    }

    /**
     * Returns a 256x256 Graph picture URL only when logged in and a Facebook id is saved;
     * otherwise null.
     */
    private fun buildFacebookAvatarUrl(): String? {
        if (!isFacebookLoggedIn()) {
            return null
        }
        val facebookId = profileFacebookId
        return if (facebookId != null) {
            String.format(
                "https://graph.facebook.com/v3.2/%s/picture?height=256&width=256",
                facebookId
            )
        } else null
    }


    /**
     * For FACEBOOK the url argument is ignored and the URL is built from the saved id, which may
     * be null. The URL is persisted before the type.
     */
    fun setAvatarSource(type: AvatarType, url: String? = null) {
        val urlResolved: String? = when (type) {
            AvatarType.NONE -> null
            AvatarType.FACEBOOK -> buildFacebookAvatarUrl()
            AvatarType.CUSTOM -> url
        }
        userAvatar = urlResolved
        avatarType = type
    }

    fun saveInstallReferrer(referrer: String?) {
        installReferrer = referrer
    }

    /**
     * Each method reads the singleton's stored state at call time and sends it with apiClient;
     * only FAIL responses are logged.
     */
    class ProfileUploader {

        fun uploadAvatar() {
            // Does nothing until uploadStatistics has saved a user id or while avatarUrl is null.
            val userId = userId ?: return
            val avatarUrl = avatarUrl ?: return
            ZodiacApp.apiClient.post(
                "/user/avatar",
                mapOf(
                    "id" to userId,
                    "avatar" to avatarUrl
                )
            ) { response ->
                if (response.status == ApiClient.ResultStatus.FAIL) {
                    AnalyticsLogger.logThrowable(RuntimeException(response.content))
                }
            }
        }

        /**
         * Requires a saved user id and a valid Facebook token. Missing values are sent as empty
         * strings.
         */
        fun uploadFacebookProfile() {
            val userId = userId ?: return
            if (!isFacebookLoggedIn()) return
            val mutableMap = mutableMapOf<String, String>()
            mutableMap["id"] = userId
            mutableMap["name"] = getDisplayName(false)
            mutableMap["gender"] = getGenderUpperCase()
            // Converts the stored MM/dd/yyyy value to yyyy/MM/dd; for example, "03/15/1990" is
            // sent as "1990/03/15".
            mutableMap["birthday"] = parseBirthday(BirthdayScope.DISPLAY)?.let {
                try {
                    SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(it)
                } catch (ignore: Exception) {
                    ""
                }
            } ?: ""
            mutableMap["age"] = age.toString()
            mutableMap["avatar"] = avatarUrl ?: ""
            mutableMap["facebook_id"] = facebookId ?: ""
            ZodiacApp.apiClient.post(
                "/user/facebook",
                mutableMap
            ) { response ->
                if (response.status == ApiClient.ResultStatus.FAIL) {
                    AnalyticsLogger.logThrowable(RuntimeException(response.content))
                }
            }
        }

        // Waits 10 seconds per retry until the device id is available.
        fun uploadStatistics(retry: Int = 5) {
            // With the default of 5, up to six checks are made: retries 5 down to 1 each wait 10
            // seconds, and retry 0 logs and stops. That is about 50 seconds in all.
            val deviceId = deviceId
            if (deviceId == null) {
                if (retry > 0) {
                    AppHelper.runDelayed(10000L) {
                        uploadStatistics(retry - 1)
                    }
                } else {
                    AnalyticsLogger.logThrowable(IllegalStateException("fail to collect user data after 5 tries still miss device id"))
                }
                return
            }
            val timeZone = TimeZone.getDefault()
            val birthday = parseBirthday(BirthdayScope.DISPLAY)?.let {
                try {
                    SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(it)
                } catch (ignore: Exception) {
                    ""
                }
            } ?: ""
            ZodiacApp.apiClient.post(
                "/user/statistics",
                mapOf(
                    "id" to (userId ?: ""),
                    "name" to getDisplayName(false),
                    "zodiac" to UserPrefs.zodiacName,
                    "gender" to getGenderUpperCase(),
                    "birthday" to birthday,
                    "age" to age.toString(),
                    "email" to RatingPrefs.instance.feedbackEmail,
                    "avatar" to (avatarUrl ?: ""),
                    "timezone" to timeZone.id + " " + timeZone.getDisplayName(false, TimeZone.SHORT),
                    "app_package" to ZodiacApp.instance.applicationContext.packageName,
                    "app_version" to ZodiacApp.versionName,
                    "device_brand" to Build.BRAND,
                    "device_model" to Build.MODEL,
                    "os_version" to "Android " + Build.VERSION.RELEASE,
                    "open_count" to AppPrefs.instance.openCount.toString(),
                    "open_days_count" to (AppPrefs.instance.openDays!!.size - 1).toString(),
                    "read_count" to UserPrefs.postReadCount.toString(),
                    "read_days_count" to (UserPrefs.postReadDays!!.size - 1).toString(),
                    "rating_score" to RatingPrefs.instance.ratingScore.toString(),
                    "firebase_token" to (TopicSubscriber.fcmToken ?: ""),
                    "facebook_id" to (facebookId ?: ""),
                    "device_id" to deviceId,
                    "install_referrer" to (referrer ?: "")
                )
            ) { response ->
                if (response.status == ApiClient.ResultStatus.SUCC) {
                    // The server's "id" becomes the user id that uploadAvatar and
                    // uploadFacebookProfile require. A body that is not JSON, or has no id, is
                    // logged with its content.
                    try {
                        val responseJson = JSONObject(response.content)
                        saveUserId(responseJson.getString("id"))
                    } catch (ignore: Exception) {
                        AnalyticsLogger.logThrowable(IllegalStateException("invalid json: " + response.content))
                    }
                }
            }
        }

    }


}
