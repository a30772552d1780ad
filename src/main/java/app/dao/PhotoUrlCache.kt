/*
 * Maps a photo key to a stored URL, saving the Uri as text and parsing it back on lookup.
 */
package app.dao

import android.net.Uri
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.dao.model.PhotoUrl
import com.mivelor.zodiac.dao.model.PhotoUrlDao

object PhotoUrlCache {

    private val photoUrlDao = ZodiacApp.instance.daoSession.photoUrlDao!!

    fun findUri(key: String): Uri? {
        val qb = photoUrlDao.queryBuilder()
        qb.where(PhotoUrlDao.Properties.Key.eq(key))
        val list = qb.list() as ArrayList<PhotoUrl>
        // An empty result makes list[0] throw inside this try, so a missing key yields null; an
        // exception from the query above is not caught.
        return try {
            Uri.parse(list[0].url)
        } catch (e: Exception) {
            null
        }
    }

    fun saveUrl(key: String, url: Uri) {
        try {
            photoUrlDao.insert(PhotoUrl().apply {
                this.key = key
                this.url = url.toString()
            })
        } catch (e: Exception) {
        }
    }

}
