package com.mivelor.zodiac.view.activity.trend;

import app.notify.MediaStorage;

import i.Unit;
import i.u.c.Function1;
import i.u.c.Function2;
import i.u.d.Intrinsics;
import i.u.d.Lambda;

import java.io.File;

/**
 * Hands a file and its result callback to the media storage helper.
 */
public final class UploadFileTask extends Lambda implements Function2<File, Function1<? super String, ? extends Unit>, Unit> {

    // Singleton instance of the upload task.
    public static final UploadFileTask instance = new UploadFileTask();

    /**
     * Both arguments are checked before anything reaches MediaStorage.uploadPhoto, which receives
     * the callback unchanged.
     */
    public final void handleFile(File file, Function1<? super String, Unit> callback) {
        Intrinsics.f(file, "file");
        Intrinsics.f(callback, "callback");
        MediaStorage.INSTANCE.uploadPhoto(file, callback);
    }

    @Override
    public Object e(Object o, Object o1) {
        // Untyped entry point: arguments of the wrong type fail with ClassCastException before the
        // checks run.
        handleFile((File) o, (Function1) o1);
        return Unit.a;
    }

    public UploadFileTask() {
        super(2);
    }
}
