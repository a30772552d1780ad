package app.notify

import android.net.Uri
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.dao.PhotoUrlCache
import c.i.b.c.l.g_2
import c.i.b.c.l.h_2
import c.i.d.y.d_2
import c.i.d.y.k0
import c.i.d.y.k_2
import java.io.File

object MediaStorage {

    // Firebase Cloud Storage
    private val ROOT = "user"
    private val AVATAR_PATH = "$ROOT/avatar"
    private val PALM_PATH = "$ROOT/palm"
    private val PHOTO_PATH = "$ROOT/photo"

    private var urlCache = mutableMapOf<String, Uri?>()

    fun isGsUrl(url: String): Boolean {
        return url.startsWith("gs://", ignoreCase = true)
    }

    fun getStorageReference(url: String): k_2 {
        val objectPath = url.removePrefix("gs://")
        return d_2.e("gs://storage-bucket.example/").j().e(objectPath)
    }

    /**
     * Non-gs URLs complete with null at once. Lookup goes from the in-memory map to PhotoUrlCache
     * to a storage fetch, and reading() runs only before that fetch. A fetched Uri fills both
     * caches.
     */
    fun resolveDownloadUrl(url: String, reading: () -> Unit, complete: (Uri?) -> Unit) {
        if (!isGsUrl(url)) {
            complete(null)
        } else {
            val cachedUri = urlCache.getOrDefault(url, null)
            if (cachedUri != null) {
                complete(cachedUri)
            } else {
                val localDownloadUri = PhotoUrlCache.findUri(url)
                if (localDownloadUri != null) {
                    complete(localDownloadUri)
                } else {
                    reading()
                    getStorageReference(url).j().g(h_2<Uri> {
                        urlCache[url] = it
                        PhotoUrlCache.saveUrl(url, it)
                        complete(it)
                    }).e(g_2 { complete(null) })
                }
            }
        }
    }

    fun uploadAvatar(image: File, success: (gsUrl: String) -> Unit) {
        val folderName = AppHelper.randomFolderName()
        // Gives "<millis>.<8 random chars>.jpg" inside a random folder.
        val objectName = "${System.currentTimeMillis()}.${AppHelper.randomAlphanumeric(8)}.jpg"
        val objectPath = "$AVATAR_PATH/$folderName/$objectName"
        try {
            val ref = d_2.e("gs://storage-bucket.example/").j()
            val task = ref.e(objectPath).u(Uri.fromFile(image))

            // Failure is only logged. success is never called, so the caller gets no failure
            // signal.
            task.y(g_2 {
                AnalyticsLogger.logThrowable(it)
            })

            task.A(h_2<k0.b_2> {
                success("gs://$objectPath")
            })
        } catch (ex: Exception) {
            AnalyticsLogger.logThrowable(ex)
        }
    }

    fun uploadPalm(palm: File, success: (gsUrl: String) -> Unit) {
        val folderName = AppHelper.randomFolderName()
        // Keeps the file's own name, and the random folder separates uploads that share a name.
        val objectPath = "$PALM_PATH/$folderName/${palm.name}"
        try {
            val ref = d_2.e("gs://storage-bucket.example/").j()
            val task = ref.e(objectPath).u(Uri.fromFile(palm))

            task.y(g_2 {
                AnalyticsLogger.logThrowable(it)
            })

            task.A(h_2<k0.b_2> {
                success("gs://$objectPath")
            })
        } catch (ex: Exception) {
            AnalyticsLogger.logThrowable(ex)
        }
    }

    /**
     * Unlike the other uploads, complete gets null on failure, both here and from the catch below.
     */
    fun uploadPhoto(photo: File, complete: (gsUrl: String?) -> Unit) {
        val folderName = AppHelper.randomFolderName()
        val objectName = "$folderName/${photo.name}"
        val objectPath = "$PHOTO_PATH/$objectName"
        try {
            val ref = d_2.e("gs://storage-bucket.example/").j()
            val task = ref.e(objectPath).u(Uri.fromFile(photo))

            task.y(g_2 {
                complete(null)
                AnalyticsLogger.logThrowable(it)
            })

            task.A(h_2<k0.b_2> {
                complete("gs://$objectPath")
            })
        } catch (ex: Exception) {
            complete(null)
            AnalyticsLogger.logThrowable(ex)
        }
    }

}
