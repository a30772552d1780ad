/*
 * Configures Glide to load URLs through an OkHttp client whose network interceptor wraps each
 * response body so that reading it reports download progress, and adds Firebase Storage references
 * as a further image source. Callers register a ProgressCallback per URL string with
 * watchProgress. Each read of a wrapped body reports cumulative bytes to a ProgressDispatcher,
 * which finds the callback by the request URL's string form, throttles by percent step and posts
 * the call to the main thread. The callback and last-percent maps are static, shared by all
 * requests and guarded by the class lock; a completed download drops its entry.
 */
package com.mivelor.zodiac.util.glide;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.StorageReference;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.WeakHashMap;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public final class ZodiacAppGlideModule extends AppGlideModule {
    /**
     * The url must equal the request URL's toString() exactly, since that string is the lookup key
     * in onProgress.
     */
    public static void watchProgress(String url, ProgressCallback listener) {
        ProgressDispatcher.addListener(url, listener);
    }

    /**
     * Also forgets the last reported step, so watching the same URL again starts notifying afresh.
     */
    public static void unwatchProgress(String url) {
        ProgressDispatcher.removeListener(url);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Wraps every network response body; progress is reported only as Glide consumes the body,
        // not when the response arrives.
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Response response = chain.proceed(request);
                // A new dispatcher per response holds only its own main-thread Handler; the
                // callback and percent maps are static and shared by all dispatchers.
                ProgressDispatcher dispatcher = new ProgressDispatcher();
                return response.newBuilder().body(new ProgressResponseBody(request.url(), response.body(), dispatcher)).build();
            }
        });
        // replace swaps out Glide's default URL loader, so every GlideUrl load goes through this
        // client and its interceptor.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(builder.build()));
        // append adds StorageReference models without displacing any loader already registered.
        registry.append(StorageReference.class, InputStream.class, new FirebaseImageLoader.Factory());
    }

    /**
     * getPercentStep sets the reporting granularity in percent; a step of 0 turns throttling off,
     * so every read is reported.
     */
    public interface ProgressCallback {
        float getPercentStep();

        void onProgress(long bytesRead, long contentLength);
    }

    public interface ResponseProgressListener {
        void onProgress(HttpUrl url, long bytesRead, long contentLength);
    }

    public static class ProgressDispatcher implements ResponseProgressListener {
        /**
         * Keys are held weakly, so an entry can vanish once no other reference to that exact
         * String object remains.
         */
        public static final WeakHashMap<String, ProgressCallback> listeners = new WeakHashMap<>();
        /**
         * Last reported bucket per URL string, where a bucket is the percent divided by the step.
         */
        public static final WeakHashMap<String, Long> lastPercents = new WeakHashMap<>();
        public final Handler mainHandler = new Handler(Looper.getMainLooper());

        public static synchronized void addListener(String url, ProgressCallback listener) {
            listeners.put(url, listener);
        }

        public static synchronized void removeListener(String url) {
            listeners.remove(url);
            lastPercents.remove(url);
        }

        @Override
        public void onProgress(HttpUrl url, long bytesRead, long totalBytes) {
            String tag = url.toString();
            final ProgressCallback callback;
            synchronized (ProgressDispatcher.class) {
                callback = listeners.get(tag);
            }
            if (callback == null) {
                return;
            }
            // Reaching or passing the length unregisters the URL, but the callback is already
            // held, so the final update is still posted. With an unknown length of -1 this holds
            // on the first read.
            if (totalBytes <= bytesRead) {
                removeListener(tag);
            }
            if (shouldNotify(tag, bytesRead, totalBytes, callback.getPercentStep())) {
                // Posting to the main looper means the callback always runs on the UI thread,
                // whichever thread read the bytes.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(bytesRead, totalBytes);
                    }
                });
            }
        }

        // Skips a notification while the progress stays within the same percent step.
        public final boolean shouldNotify(String tag, long bytesRead, long totalBytes, float percentStep) {
            // A zero step, a zero-byte read and completion always notify and leave the stored
            // bucket untouched.
            if (percentStep != 0.0f && bytesRead != 0 && totalBytes != bytesRead) {
                // Example: step 5, 300 of 1000 bytes is 30 percent, bucket 6; a later read at 320
                // bytes is 32 percent, still bucket 6, so it is skipped.
                long percent = (long) ((((bytesRead * 100.0f) / totalBytes) / percentStep));
                synchronized (ProgressDispatcher.class) {
                    Long lastPercent = lastPercents.get(tag);
                    if (lastPercent != null && percent == lastPercent) {
                        return false;
                    }
                    lastPercents.put(tag, percent);
                }
            }
            return true;
        }
    }

    public static class ProgressResponseBody extends ResponseBody {
        public final HttpUrl url;
        public final ResponseBody body;
        public final ResponseProgressListener listener;
        public BufferedSource bufferedSource;

        public ProgressResponseBody(HttpUrl url, ResponseBody body, ResponseProgressListener listener) {
            this.url = url;
            this.body = body;
            this.listener = listener;
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public BufferedSource source() {
            // Built once and kept, so repeated source() calls share one buffered stream and one
            // running byte count.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(wrapSource(body.source()));
            }
            return bufferedSource;
        }

        public final Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                // Cumulative count over the life of this source.
                public long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    long contentLength = body.contentLength();
                    // At end of stream (-1) the total is set to the declared length, so the last
                    // report shows the download as complete.
                    if (bytesRead == -1) {
                        totalBytesRead = contentLength;
                    } else {
                        totalBytesRead += bytesRead;
                    }
                    // Reported on every read, including the end-of-stream read; throttling is left
                    // to the listener.
                    listener.onProgress(url, totalBytesRead, contentLength);
                    return bytesRead;
                }
            };
        }
    }
}
