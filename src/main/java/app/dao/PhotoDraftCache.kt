/*
 * Stores photo drafts; each row points at a file path and carries the target trend key, the
 * trend's JSON, content text, a silent flag and a timestamp. importFile moves a file into the
 * private trend/ folder, which clearDrafts wipes together with every row. deleteDraft removes the
 * row and then the file at its path. Lists and target lookups are ordered by timestamp ascending,
 * and touchDraft refreshes that timestamp. Most failures are logged and turned into null, an empty
 * list or zero.
 */
package app.dao

import android.net.Uri
import app.analytics.AnalyticsLogger
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.dao.model.PhotoDraft
import com.mivelor.zodiac.dao.model.PhotoDraftDao
import com.mivelor.zodiac.model.trend.Trend
import java.io.File

object PhotoDraftCache {
    @JvmField
    val instance = this

    private val photoDraftDao = ZodiacApp.instance.daoSession.photoDraftDao!!

    fun countDrafts(): Int {
        return try {
            photoDraftDao.queryBuilder().count().toInt()
        } catch (e: Exception) {
            // A failed count returns zero without logging.
            0
        }
    }

    fun createDraft(trend: Trend, path: String, content: String, silent: Boolean): PhotoDraft? {
        return try {
            val pd = PhotoDraft()
            pd.target = trend.key
            pd.trend = trend.toJson()
            pd.path = path
            pd.content = content
            pd.silent = silent
            pd.timestamp = System.currentTimeMillis()
            // The generated id is stored on the entity so findDraftById and deleteDraftById can
            // reach this row later.
            pd.id = photoDraftDao.insert(pd)
            pd
        } catch (e: Exception) {
            // Creation failure returns null without logging.
            null
        }
    }

    fun deleteDraftById(id: Long) {
        try {
            val pd = findDraftById(id)
            if (pd != null) {
                deleteDraft(pd)
            }
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }

    fun deleteDraft(pd: PhotoDraft) {
        try {
            photoDraftDao.delete(pd)
            // The row is deleted before the file; if the row delete throws, the file is kept, and
            // a false result from File.delete is ignored.
            File(pd.path).delete()
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }

    fun findDraftById(id: Long): PhotoDraft? {
        return try {
            val qb = photoDraftDao.queryBuilder()
            qb.where(PhotoDraftDao.Properties.Id.eq(id))
            val list = qb.list() as ArrayList<PhotoDraft>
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

    fun findDraftByTarget(target: String?): PhotoDraft? {
        // A null target returns null without running a query.
        if (target == null) return null
        return try {
            val qb = photoDraftDao.queryBuilder()
            qb.where(PhotoDraftDao.Properties.Target.eq(target))
            qb.orderAsc(PhotoDraftDao.Properties.Timestamp)
            val list = qb.list() as ArrayList<PhotoDraft>
            // The oldest draft for the target wins: drafts stamped 1000 and 2000 give back the one
            // stamped 1000.
            if (list.isEmpty()) null else list[0]
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
            null
        }
    }

    fun listDrafts(): ArrayList<PhotoDraft> {
        return try {
            val qb = photoDraftDao.queryBuilder()
            qb.orderAsc(PhotoDraftDao.Properties.Timestamp)
            qb.list() as ArrayList<PhotoDraft>
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
            ArrayList()
        }
    }

    fun clearDrafts() {
        try {
            // Deletes every draft row, then the whole trend/ folder with any files in it; a
            // partial folder delete is not reported.
            photoDraftDao.deleteAll()
            (File(ZodiacApp.instance.filesDir, "trend/")).deleteRecursively()
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }

    fun importFile(uri: Uri): File? {
        // Both the path and its last segment must be non-null; otherwise the method returns null.
        uri.path?.let { path ->
            uri.lastPathSegment?.let { name ->
                val src = File(path)
                if (src.exists() && src.canRead()) {
                    val dst = File(ZodiacApp.instance.filesDir, "trend/")
                    if (!dst.exists()) {
                        // Creates trend/ on the first import.
                        dst.mkdir()
                    }
                    val dstFile = File(dst, name)
                    try {
                        // renameTo moves rather than copies, so on success the source is gone; it
                        // returns false when the move cannot be done, for example across file
                        // systems, and the method then returns null.
                        val succ = src.renameTo(dstFile)
                        if (succ) {
                            return dstFile
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
        return null
    }

    /**
     * Refresh the timestamp of the draft and store it.
     */
    fun touchDraft(original: PhotoDraft): PhotoDraft {
        // The timestamp changes in memory even if the update fails, and the same instance is
        // always returned.
        original.timestamp = System.currentTimeMillis()
        try {
            photoDraftDao.update(original)
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
        return original
    }

}
