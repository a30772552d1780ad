/*
 * Wraps the like table: lookup by key, creation of a new like flagged as client-side, and
 * timestamp refresh. Each method catches DAO exceptions, logs them to analytics and reports
 * failure as null or false instead of throwing.
 */
package app.dao

import app.analytics.AnalyticsLogger
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.dao.model.Like
import com.mivelor.zodiac.dao.model.LikeDao

object LikeCache {
    @JvmField
    val instance = this

    private val likeDao = ZodiacApp.instance.daoSession.likeDao!!

    fun findByKey(key: String): Like? {
        return try {
            val qb = likeDao.queryBuilder()
            qb.where(LikeDao.Properties.Key.eq(key))
            val list = qb.list() as ArrayList<Like>
            // Several rows with the same key give back only the first one returned.
            return if (list.isEmpty()) {
                null
            } else {
                list[0]
            }
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
            null
        }
    }

    /**
     * Create a new Like entity. Returns null if it could not be stored.
     */
    fun createLike(key: String): Like? {
        return try {
            val like = Like()
            like.key = key
            like.server = false
            like.client = true
            // A fresh like is flagged as client-side only, not server-side, with a count of zero.
            like.count = 0
            // The generated row id is copied back into the entity so a later updateTimestamp call
            // updates this same row.
            like.id = likeDao.insert(like)
            like
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
            null
        }
    }

    /**
     * Given a like entity, update its timestamp to now.
     */
    fun updateTimestamp(like: Like): Boolean {
        return try {
            like.timestamp = System.currentTimeMillis()
            likeDao.update(like)
            true
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
            false
        }
    }


}
