// Stand-in for Firebase Storage 19.x (not served): a small working replacement that keeps uploads on
// this machine, under the System property "zodiac.storage.dir" if set, else the application's
// filesDir/storage-stub (java.io.tmpdir/zodiac-storage-stub outside an application), one folder per
// bucket. getDownloadUrl gives the stored file as a file:// Uri. The bucket starts with the objects
// shipped under stubs/firebase-storage/seed/<bucket>/ (plain one-colour placeholders for the backend
// stand-in's seed photos), stored at their first look-up.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {
    private final FirebaseStorage storage;
    /** The object path without a leading slash; "" for the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** Joins a relative path; empty segments are dropped and "." or ".." are refused. */
    public StorageReference child(String pathString) {
        if (pathString == null || pathString.isEmpty()) throw new IllegalArgumentException("childName cannot be null or empty");
        List<String> parts = new ArrayList<>();
        if (!path.isEmpty()) parts.add(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (segment.equals(".") || segment.equals("..")) throw new IllegalArgumentException("Invalid path segment: " + pathString);
            parts.add(segment);
        }
        return new StorageReference(storage, String.join("/", parts));
    }

    public String getPath() {
        return "/" + path;
    }

    File file() {
        return path.isEmpty() ? storage.bucketDir() : new File(storage.bucketDir(), path);
    }

    /** Copies the content of uri (file:// or content://) to this object, off the main thread. */
    public UploadTask putFile(final Uri uri) {
        if (uri == null) throw new IllegalArgumentException("uri cannot be null");
        final UploadTask task = new UploadTask();
        FirebaseStorage.IO.execute(() -> {
            try {
                if (path.isEmpty()) throw new IllegalArgumentException("Cannot upload to the root of a bucket.");
                File target = file();
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
                File part = new File(parent, target.getName() + ".part");
                try (InputStream in = open(uri); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                if (!part.renameTo(target)) {
                    part.delete();
                    throw new IOException("cannot store " + target);
                }
                task.source.setResult(task.new TaskSnapshot(this));
            } catch (Exception e) {
                // Failures reach the task as they were thrown (IOException,
                // IllegalArgumentException and others), unlike the library, which wraps them in a
                // StorageException.
                task.source.setException(e);
            }
        });
        return task;
    }

    private static InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) return new FileInputStream(uri.getPath());
        Context app = FirebaseStorage.application();
        if (app == null) throw new FileNotFoundException("no application to open " + uri);
        InputStream in = app.getContentResolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException("cannot open " + uri);
        return in;
    }

    /** The stored file as a file:// Uri, or a FileNotFoundException when nothing is stored here. */
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        FirebaseStorage.IO.execute(() -> {
            File f = file();
            if (!path.isEmpty() && !f.isFile()) seed(f);
            // A missing object fails the task with a FileNotFoundException, unlike the library,
            // which fails it with a StorageException whose error code is ERROR_OBJECT_NOT_FOUND.
            if (!path.isEmpty() && f.isFile()) source.setResult(Uri.fromFile(f));
            else source.setException(new FileNotFoundException("Object does not exist at location: " + this));
        });
        return source.getTask();
    }

    /** Stores the seed object of this path (a class-path file under storage-seed/<bucket>/), if there is one. */
    private void seed(File target) {
        try (InputStream in = StorageReference.class.getResourceAsStream("/storage-seed/" + storage.bucket() + "/" + path)) {
            if (in != null && (target.getParentFile().isDirectory() || target.getParentFile().mkdirs()))
                java.nio.file.Files.copy(in, target.toPath());
        } catch (IOException ignored) {
            // not stored: the look-up fails as for any missing object
        }
    }

    @Override
    public String toString() {
        return "gs://" + storage.bucket() + "/" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
