// Stand-in for Firebase App Indexing 19.x (not served): nothing is indexed on a device index; calls
// succeed at once.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public abstract class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions() {
    };

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public Task<Void> end(Action action) {
        return Tasks.forResult(null);
    }
}
