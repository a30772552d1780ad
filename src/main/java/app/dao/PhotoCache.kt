/*
 * Keeps trend photos in a local table; each row holds the photo's JSON, owned and liked flags and
 * a timestamp. TrendSource picks which flag filters counts and lists, and lists run oldest
 * timestamp first. Writes look the row up by key first: saveLiked updates an existing row or
 * inserts a liked one, while updateTrendPhoto rewrites only the JSON. Reads turn rows back into
 * TrendPhoto through toTrendPhoto, which guarantees a non-null counter.
 */
package app.dao

import app.analytics.AnalyticsLogger
import app.trend.util.draft.TrendSource
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.dao.model.Photo
import com.mivelor.zodiac.dao.model.PhotoDao
import com.mivelor.zodiac.model.Counter
import com.mivelor.zodiac.model.trend.Photo as TrendPhoto

object PhotoCache {
    @JvmField
    val instance = this

    private val photoDao = ZodiacApp.instance.daoSession.photoDao!!

    fun countByPage(page: TrendSource): Int {
        return try {
            val qb = photoDao.queryBuilder()
            // The when has no else branch, so it must cover every TrendSource value; adding a
            // value stops this from compiling until a filter is chosen.
            qb.where(when (page) {
                TrendSource.OWNED -> PhotoDao.Properties.Owned.eq(true)
                TrendSource.LIKED -> PhotoDao.Properties.Liked.eq(true)
            })
            qb.count().toInt()
        } catch (e: Exception) {
            // A failed query counts as zero and is not logged.
            0
        }
    }

    fun findByKey(key: String?): Photo? {
        return try {
            val qb = photoDao.queryBuilder()
            qb.where(PhotoDao.Properties.Key.eq(key))
            val list = qb.list() as ArrayList<Photo>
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

    fun isLiked(key: String): Boolean {
        // A key with no row counts as not liked.
        val p = findByKey(key) ?: return false
        return p.liked
    }

    fun listByPage(page: TrendSource): ArrayList<Photo> {
        return try {
            val qb = photoDao.queryBuilder()
            qb.where(when (page) {
                TrendSource.OWNED -> PhotoDao.Properties.Owned.eq(true)
                TrendSource.LIKED -> PhotoDao.Properties.Liked.eq(true)
            })
            qb.orderAsc(PhotoDao.Properties.Timestamp)
            qb.list() as ArrayList<Photo>
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
            ArrayList()
        }
    }

    fun findTrendPhoto(key: String): TrendPhoto? {
        findByKey(key)?.let {
            return toTrendPhoto(it)
        }
        return null
    }

    fun deleteTrendPhoto(tp: TrendPhoto) {
        removeTrendPhoto(tp)
    }

    fun saveLiked(tp: TrendPhoto, liked: Boolean) {
        val photo = findByKey(tp.key)
        if (photo != null) {
            photo.liked = liked
            photo.data = tp.toJson()
            // The timestamp is refreshed on every like change, so a re-liked photo moves to the
            // end of listByPage's order.
            photo.timestamp = System.currentTimeMillis()
            updatePhoto(photo)
        } else {
            if (liked) {
                insertTrendPhoto(tp, owned = false, liked = true)
            } else {
                // Unliking a photo that has no row stores nothing; the mismatch is only logged.
                AnalyticsLogger.logThrowable(IllegalStateException("dislike non-exist photo"))
            }
        }
    }

    fun saveOwned(tp: TrendPhoto) {
        // Inserts without a lookup; any insert exception is swallowed in insertTrendPhoto, so a
        // failed save leaves no row and no log.
        insertTrendPhoto(tp, owned = true, liked = false)
    }

    private fun removeTrendPhoto(tp: TrendPhoto) {
        findByKey(tp.key)?.let {
            try {
                photoDao.delete(it)
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
            }
        }
    }

    fun updateTrendPhoto(tp: TrendPhoto) {
        findByKey(tp.key)?.let {
            // Only the JSON changes; the owned and liked flags and the timestamp stay as they
            // were.
            it.data = tp.toJson()
            updatePhoto(it)
        }
    }

    private fun insertTrendPhoto(tp: TrendPhoto, owned: Boolean, liked: Boolean) {
        try {
            val p = Photo()
            p.key = tp.key
            p.data = tp.toJson()
            p.timestamp = System.currentTimeMillis()
            p.owned = owned
            p.liked = liked
            photoDao.insert(p)
        } catch (e: Exception) {
        }
    }

    fun toTrendPhoto(p: Photo): TrendPhoto? {
        return try {
            // The also block runs only when fromJson returns non-null; any parse exception is
            // logged and turned into null.
            TrendPhoto.fromJson(p.data)?.also { tp ->
                if (tp.counter == null) {
                    // Callers can rely on counter being non-null on any photo this returns.
                    tp.counter = Counter()
                }
            }
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
            null
        }
    }

    private fun updatePhoto(photo: Photo) {
        try {
            photoDao.update(photo)
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }

}
