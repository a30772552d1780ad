/*
 * Caches wishes fetched from the server in shared maps, keyed by membership tier and by wish key,
 * plus a separate list of this device's own wishes. WishApi fills that state: loadWishes pages
 * through "/wish/list" 20 at a time per tier, guarded by per-tier loading and has-more flags.
 * loadMyWishes fetches "/wish/mine" once and afterwards serves the cached list, and sendWish posts
 * a new wish and prepends it locally. WishView reads the same state back, turning a tier's key
 * list into Wish objects. Callbacks are posted to the main handler, and clearAll resets
 * everything, including the paging flags.
 */
package app.comment.cache

import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.analytics.ApiClient.ResultStatus
import app.model.MembershipTier
import app.notify.TopicSubscriber
import app.prefs.UserPrefs
import app.profile.UserProfile
import com.google.gson.Gson
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.Counter
import com.mivelor.zodiac.model.billing.Wish
import org.json.JSONObject
import java.util.Date

class WishRepository {
    // 按愿望 key 存储所有愿望
    val wishesByKey: MutableMap<String, Wish> = mutableMapOf()

    // 按币种存储是否正在加载
    val loadingByCoin: MutableMap<MembershipTier, Boolean> = mutableMapOf()

    // 按币种存储是否还有更多内容
    val hasMoreByCoin: MutableMap<MembershipTier, Boolean> = mutableMapOf()

    // 按币种存储愿望 key 列表
    val wishKeysByCoin: MutableMap<MembershipTier, MutableList<String>> = mutableMapOf()

    // 存储我的愿望
    val myWishes: MutableList<Wish> = mutableListOf()

    inner class WishApi {
        fun loadWishes(coin: MembershipTier, success: (Array<Wish>) -> Unit = {}, failure: () -> Unit = {}) {
            // 检查是否正在加载
            if (loadingByCoin.getOrDefault(coin, false)) {
                return
            }

            // 检查是否还有更多内容
            if (hasMoreByCoin.getOrDefault(coin, true).not()) {
                return
            }

            loadingByCoin[coin] = true

            if (wishKeysByCoin[coin] == null) {
                wishKeysByCoin[coin] = mutableListOf()
            }

            // The next page starts at the number of keys already cached for the tier; for example,
            // after two full pages the request asks for start 40.
            val loadedCount = wishKeysByCoin[coin]!!.size

            ZodiacApp.apiClient.get(
                "/wish/list", mapOf(
                    "coin" to coin,
                    "start" to loadedCount,
                    "offset" to 20,
                )
            ) { resp ->
                if (resp.status == ResultStatus.SUCC) {
                    val wishes = Gson().fromJson(resp.content, Array<Wish>::class.java)
                    // A short page marks the tier as exhausted, so 13 results stop further loads.
                    // A page of exactly 20 allows one more request, which may come back empty and
                    // then set the flag to false.
                    hasMoreByCoin[coin] = wishes.size == 20

                    // Keys already cached are skipped, so overlapping pages add no duplicates, but
                    // success still receives the whole page array.
                    wishes.forEach { wish ->
                        if (!wishKeysByCoin[coin]!!.contains(wish.key)) {
                            wishKeysByCoin[coin]!!.add(wish.key)
                            wishesByKey[wish.key] = wish
                            ZodiacApp.apiClient.counters.putCounter(wish.key, wish.counter)
                        } else {
                            AppHelper.ignore("WARNING!!! duplicated wish key!!")
                        }
                    }

                    ZodiacApp.mainHandler.post {
                        success(wishes)
                    }
                } else {
                    ZodiacApp.mainHandler.post {
                        failure()
                    }
                }

                // The flag is cleared after both success and failure, so a failed load can be
                // retried. On failure hasMoreByCoin is left unchanged.
                loadingByCoin[coin] = false
            }
        }

        fun loadMyWishes(
            success: (Array<Wish>) -> Unit = {},
            failure: () -> Unit = {}
        ) {
            // 如果有缓存，直接返回
            if (myWishes.isNotEmpty()) {
                success(myWishes.toTypedArray())
                return
            }

            ZodiacApp.apiClient.get(
                "/wish/mine", mapOf(
                    "device_id" to (UserProfile.deviceId ?: "")
                )
            ) { resp ->
                if (resp.status == ResultStatus.SUCC) {
                    val wishes = Gson().fromJson(resp.content, Array<Wish>::class.java)

                    // myWishes is filled on the main thread, where getAllWishes' callers read it.
                    ZodiacApp.mainHandler.post {
                        wishes.forEach { wish ->
                            if (myWishes.contains(wish).not()) {
                                myWishes.add(wish)
                                ZodiacApp.apiClient.counters.putCounter(
                                    wish.key,
                                    wish.counter
                                )
                            }
                        }

                        success(wishes)
                    }
                } else {
                    ZodiacApp.mainHandler.post {
                        failure()
                    }
                }
            }
        }

        // This reports true for a tier that has never been loaded, matching the default loadWishes
        // uses.
        fun hasMore(coin: MembershipTier): Boolean {
            return hasMoreByCoin.getOrDefault(coin, true)
        }

        fun sendWish(
            content: String,
            author: String,
            coin: MembershipTier,
            success: (wish: Wish) -> Unit,
            failure: () -> Unit
        ) {
            AnalyticsLogger.logEventMap("cta_wish", mapOf("action" to "send"))

            // A missing avatar is sent as an empty string, and the local copy built below stores
            // the same value.
            val avatar = UserProfile.avatarUrl ?: ""

            ZodiacApp.apiClient.post(
                "/wish/new", mapOf(
                    "coin" to coin.name,
                    "author" to author,
                    "avatar" to avatar,
                    "zodiac" to UserPrefs.zodiac.name,
                    "content" to content,
                    "firebase_token" to (TopicSubscriber.fcmToken ?: ""),
                    "device_id" to (UserProfile.deviceId ?: ""),
                )
            ) { resp ->
                if (resp.status == ResultStatus.SUCC) {
                    val jo = JSONObject(resp.content)
                    // A successful response without a key is reported through failure, and nothing
                    // is cached.
                    if (jo.has("key")) {
                        val newKey = jo.getString("key")

                        // 更新缓存
                        if (!wishKeysByCoin.containsKey(coin)) {
                            wishKeysByCoin[coin] = mutableListOf()
                        }

                        // The new key is inserted at index 0, so getWishesFor lists the newest
                        // wish first.
                        wishKeysByCoin[coin]!!.add(0, newKey)

                        // The cached copy is built from the values just sent, with the current
                        // time and a fresh Counter, not from server data.
                        val wish = Wish(
                            key = newKey,
                            timestamp = Date(),
                            coin = coin,
                            author = author,
                            avatar = avatar,
                            zodiac = UserPrefs.zodiac,
                            content = content,
                            device_id = UserProfile.deviceId,
                            counter = Counter()
                        )

                        wishesByKey[newKey] = wish
                        ZodiacApp.apiClient.counters.putCounter(wish.key, wish.counter)

                        ZodiacApp.mainHandler.post {
                            // myWishes is only changed on the main thread here, as in
                            // loadMyWishes.
                            myWishes.add(0, wish)
                            success(wish)
                        }
                    } else {
                        ZodiacApp.mainHandler.post {
                            failure()
                        }
                    }
                } else {
                    ZodiacApp.mainHandler.post {
                        failure()
                    }
                }
            }
        }
    }

    inner class WishView {
        fun getWishesFor(coin: MembershipTier?): List<Wish> {
            if (coin == null) return listOf()

            // A tier that was never loaded gives an empty list. Keys with no entry in wishesByKey
            // are dropped by mapNotNull.
            val keys = wishKeysByCoin.getOrDefault(coin, listOf())
            return keys.mapNotNull { wishesByKey[it] }
        }

        /**
         * This returns the myWishes list itself rather than a copy, so later additions show
         * through to the caller.
         */
        fun getAllWishes(): List<Wish> = myWishes
    }

    val api = WishApi()

    val wishView = WishView()

    /**
     * After clearing, the loading and has-more defaults apply again, so the next loadWishes for a
     * tier starts from index 0.
     */
    fun clearAll() {
        wishesByKey.clear()
        wishKeysByCoin.clear()
        loadingByCoin.clear()
        hasMoreByCoin.clear()
        myWishes.clear()
    }
}
