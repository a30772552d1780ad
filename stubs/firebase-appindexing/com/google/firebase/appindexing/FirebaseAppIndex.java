// Stand-in for Firebase App Indexing 19.x (not served): nothing is indexed on a device index; calls
// succeed at once.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public abstract class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex() {
    };

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public Task<Void> update(Indexable... indexables) {
        return Tasks.forResult(null);
    }
}
