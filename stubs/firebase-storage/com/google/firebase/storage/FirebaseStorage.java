// Stand-in for Firebase Storage 19.x (not served): a small working replacement that keeps uploads on
// this machine, under the System property "zodiac.storage.dir" if set, else the application's
// filesDir/storage-stub (java.io.tmpdir/zodiac-storage-stub outside an application), one folder per
// bucket. getDownloadUrl gives the stored file as a file:// Uri. The bucket starts with the objects
// shipped under stubs/firebase-storage/seed/<bucket>/ (plain one-colour placeholders for the backend
// stand-in's seed photos), stored at their first look-up.
package com.google.firebase.storage;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseStorage {
    private static final Map<String, FirebaseStorage> instances = new HashMap<>();

    /** Uploads and look-ups run here, off the main thread, one at a time. */
    static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "firebase-storage-stub");
        t.setDaemon(true);
        return t;
    });

    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    /** url is "gs://<bucket>" with an optional trailing slash. */
    public static FirebaseStorage getInstance(String url) {
        if (url == null || !url.toLowerCase(java.util.Locale.ROOT).startsWith("gs://"))
            throw new IllegalArgumentException("Please use a gs:// URL for your Firebase Storage bucket.");
        String bucket = url.substring(5);
        while (bucket.endsWith("/")) bucket = bucket.substring(0, bucket.length() - 1);
        if (bucket.isEmpty() || bucket.contains("/") || bucket.equals(".") || bucket.equals(".."))
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + url);
        synchronized (instances) {
            FirebaseStorage s = instances.get(bucket);
            if (s == null) instances.put(bucket, s = new FirebaseStorage(bucket));
            return s;
        }
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    String bucket() {
        return bucket;
    }

    /** The folder that holds this bucket's objects. */
    File bucketDir() {
        String dir = System.getProperty("zodiac.storage.dir");
        File root;
        if (dir != null && !dir.isEmpty()) root = new File(dir);
        else {
            Context app = application();
            root = app != null ? new File(app.getFilesDir(), "storage-stub")
                    : new File(System.getProperty("java.io.tmpdir"), "zodiac-storage-stub");
        }
        return new File(root, bucket);
    }

    /** The running application, or null outside one. */
    static Context application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
