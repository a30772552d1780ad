package app.notify

import android.net.Uri
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.dao.PhotoUrlCache
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.StorageReference
import java.io.File

object MediaStorage {

    // Firebase Cloud Storage
    private val ROOT = "user"
    private val AVATAR_PATH = "$ROOT/avatar"
    private val PALM_PATH = "$ROOT/palm"
    private val PHOTO_PATH = "$ROOT/photo"

    /**
     * Maps a gs URL to its download Uri for the life of the process. It is written only after a
     * successful remote lookup, so failed lookups are retried on the next call.
     */
    private var urlCache = mutableMapOf<String, Uri?>()

    fun isGsUrl(url: String): Boolean {
        return url.startsWith("gs://", ignoreCase = true)
    }

    fun getStorageReference(url: String): StorageReference {
        val objectPath = url.removePrefix("gs://")
        return FirebaseStorage.getInstance("gs://storage-bucket.example/").getReference().child(objectPath)
    }

    /**
     * A non-gs URL or a cache hit completes synchronously on the calling thread. Otherwise
     * reading() runs first and complete fires later from the task listener, with null on failure.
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
                    // Both caches are written before complete runs, so a repeated call for the
                    // same URL is served from memory without calling reading().
                    getStorageReference(url).downloadUrl.addOnSuccessListener(OnSuccessListener<Uri> {
                        urlCache[url] = it
                        PhotoUrlCache.saveUrl(url, it)
                        complete(it)
                    }).addOnFailureListener(OnFailureListener { complete(null) })
                }
            }
        }
    }

    /**
     * The object name is the current millis, then 8 random alphanumerics, then ".jpg". On failure
     * the error is only logged and success is not called. The catch handles only exceptions thrown
     * while the upload is being started.
     */
    fun uploadAvatar(image: File, success: (gsUrl: String) -> Unit) {
        val folderName = AppHelper.randomFolderName()
        val objectName = "${System.currentTimeMillis()}.${AppHelper.randomAlphanumeric(8)}.jpg"
        val objectPath = "$AVATAR_PATH/$folderName/$objectName"
        try {
            val ref = FirebaseStorage.getInstance("gs://storage-bucket.example/").getReference()
            val task = ref.child(objectPath).putFile(Uri.fromFile(image))

            task.addOnFailureListener(OnFailureListener {
                AnalyticsLogger.logThrowable(it)
            })

            task.addOnSuccessListener(OnSuccessListener<UploadTask.TaskSnapshot> {
                success("gs://$objectPath")
            })
        } catch (ex: Exception) {
            AnalyticsLogger.logThrowable(ex)
        }
    }

    fun uploadPalm(palm: File, success: (gsUrl: String) -> Unit) {
        val folderName = AppHelper.randomFolderName()
        val objectPath = "$PALM_PATH/$folderName/${palm.name}"
        try {
            val ref = FirebaseStorage.getInstance("gs://storage-bucket.example/").getReference()
            val task = ref.child(objectPath).putFile(Uri.fromFile(palm))

            task.addOnFailureListener(OnFailureListener {
                AnalyticsLogger.logThrowable(it)
            })

            task.addOnSuccessListener(OnSuccessListener<UploadTask.TaskSnapshot> {
                success("gs://$objectPath")
            })
        } catch (ex: Exception) {
            AnalyticsLogger.logThrowable(ex)
        }
    }

    /**
     * Unlike the other uploads, both the asynchronous failure and a synchronous exception call
     * complete(null), so the caller hears about a failure.
     */
    fun uploadPhoto(photo: File, complete: (gsUrl: String?) -> Unit) {
        val folderName = AppHelper.randomFolderName()
        val objectName = "$folderName/${photo.name}"
        val objectPath = "$PHOTO_PATH/$objectName"
        try {
            val ref = FirebaseStorage.getInstance("gs://storage-bucket.example/").getReference()
            val task = ref.child(objectPath).putFile(Uri.fromFile(photo))

            task.addOnFailureListener(OnFailureListener {
                complete(null)
                AnalyticsLogger.logThrowable(it)
            })

            task.addOnSuccessListener(OnSuccessListener<UploadTask.TaskSnapshot> {
                complete("gs://$objectPath")
            })
        } catch (ex: Exception) {
            complete(null)
            AnalyticsLogger.logThrowable(ex)
        }
    }

}
