/*
 * A two-argument Kotlin function object that passes a file and a String callback to
 * MediaStorage.uploadPhoto and returns Unit. Callers normally use the shared instance, and invoke
 * delegates to handleFile.
 */
package com.mivelor.zodiac.view.activity.trend;

import app.notify.MediaStorage;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.File;

/**
 * Hands a file and its result callback to the media storage helper.
 */
public final class CompressFileTask extends Lambda<Unit> implements Function2<File, Function1<? super String, ? extends Unit>, Unit> {

    public static final CompressFileTask instance = new CompressFileTask();

    public final void handleFile(File file, Function1<? super String, Unit> callback) {
        // Both checks throw before the upload helper runs if either argument is null.
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(callback, "callback");
        MediaStorage.INSTANCE.uploadPhoto(file, callback);
    }

    @Override
    public Unit invoke(File o, Function1<? super String, ? extends Unit> o1) {
        // The unchecked cast narrows the callback's wildcard return type to the Unit that
        // handleFile expects.
        handleFile(o, (Function1) o1);
        return Unit.INSTANCE;
    }

    public CompressFileTask() {
        // Passes arity 2 to Lambda, matching the two parameters of invoke.
        super(2);
    }
}
