/*
 * Holds a paged list of trends from /trend/list and keeps it current. TrendLoader appends older
 * pages, using the number of held keys as the start offset. TrendUpdater polls the newest page and
 * puts keys it does not hold yet in front. TrendReader reads the same state. All three share keys
 * (display order), trends (lookup by key) and the loaded and hasMore flags, and the updater
 * fetches nothing itself until the loader has set loaded.
 */
package app.comment.cache;

import app.analytics.AnalyticsLogger;
import app.analytics.ApiClient;
import app.analytics.AppHelper;
import app.event.OffsetValue;
import app.event.TrendList;
import app.event.TrendLoadFailed;
import app.prefs.UserPrefs;

import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.model.trend.Trend;

import kotlin.collections.MapsKt;
import kotlin.collections.MapsKt;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public final class TrendStore {
    public TrendStore() {
    }

    public final PhotoRepository photos = new PhotoRepository();
    public final PhotoRepository getPhotos() {
        return this.photos;
    }

    /**
     * Trend keys in display order, newest at index 0 and older pages appended. Its size is the
     * start offset of the next page request, which is why both writers skip keys already present.
     */
    public final CopyOnWriteArrayList<String> keys = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<String> getKeys() {
        return this.keys;
    }
    
    /**
     * Trend objects by key, kept in insertion order. The updater replaces entries with newer
     * copies, while the loader only inserts keys it has not seen.
     */
    public final java.util.Map<String, Trend> trends = new java.util.LinkedHashMap<>();
    public final java.util.Map<String, Trend> getTrends() {
        return this.trends;
    }

    /**
     * Set by the loader after its first successful response, even an empty one. Until then
     * refresh() delegates to loadNext().
     */
    public boolean loaded;
    public final boolean isLoaded() {
        return this.loaded;
    }
    
    public final void setLoaded(boolean isLoaded) {
        this.loaded = isLoaded;
    }

    /**
     * Starts true and turns false once a page returns fewer than 10 trends. In this class only
     * reset() turns it back on.
     */
    public boolean hasMore = true;
    public final boolean isHasMore() {
        return this.hasMore;
    }
    
    public final void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public final TrendStore.TrendLoader loader = new TrendLoader();

    public final TrendStore.TrendLoader getLoader() {
        return this.loader;
    }

    /**
     * Empties photos, trends and keys and restores the initial flags, so the next refresh goes
     * back through loadNext with start 0. The loader's loading flag is not touched.
     */
    public final void reset() {
        this.photos.clear();
        this.trends.clear();
        this.keys.clear();
        this.loaded = false;
        this.hasMore = true;
    }

    public final TrendStore.TrendReader reader = new TrendReader();

    public final TrendStore.TrendUpdater updater = new TrendUpdater();

    public final TrendStore.TrendUpdater getUpdater() {
        return this.updater;
    }

    public final TrendStore.TrendReader getReader() {
        return this.reader;
    }

    /**
     * Asks for the trends at once and then every minute, like the message and feedback updaters.
     * Until a page is loaded it loads the first one. After that it asks for the newest page, keeps
     * each trend and its counter, lists the trends not held yet first and posts their number as an
     * OffsetValue.
     */
    public final class TrendUpdater {
        /**
         * Guards start() so that repeated calls schedule only one per-minute task.
         */
        private boolean started;

        public final void start() {
            if (started) {
                return;
            }
            started = true;
            refresh();
            AppHelper.instance.runEveryMinute(() -> {
                refresh();
                return Unit.INSTANCE;
            });
        }

        public final void refresh() {
            // Before the first page exists there is nothing to merge into, so the loader fetches
            // page one. Its own loading guard drops the call if a load is already in flight.
            if (!TrendStore.this.isLoaded()) {
                TrendStore.this.loader.loadNext();
                return;
            }
            // Always the newest 10 (start 0), however many keys are already held.
            Map params = MapsKt.mapOf(TuplesKt.to("start", 0), TuplesKt.to("offset", 10));
            ZodiacApp.Companion.getApiClient().get("/trend/list", params, response -> {
                if (response.getStatus() == ApiClient.ResultStatus.SUCC) {
                    java.util.List<String> fresh = new java.util.ArrayList<>();
                    for (Trend trend : new com.google.gson.Gson().fromJson(response.getContent(), Trend[].class)) {
                        // Keys already held keep their place; only their Trend object and counter
                        // are replaced.
                        if (!TrendStore.this.getKeys().contains(trend.getKey())) {
                            fresh.add(trend.getKey());
                        }
                        TrendStore.this.getTrends().put(trend.getKey(), trend);
                        ZodiacApp.Companion.getApiClient().getCounters().putCounter(trend.getKey(), trend.getCounter());
                    }
                    // Inserted as one block at index 0, keeping server order. If keys are [c, d]
                    // and the response is [a, b, c], fresh is [a, b] and keys become [a, b, c, d].
                    TrendStore.this.getKeys().addAll(0, fresh);
                    if (!fresh.isEmpty()) {
                        EventBus.getDefault().post(new OffsetValue(fresh.size()));
                        // The first new key becomes the remembered newest trend, which loadNext
                        // compares against the next time it fetches page one.
                        UserPrefs.INSTANCE.setLastLoadTrend(fresh.get(0));
                    }
                }
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Read access to the store. getKeys returns the store's own live list, so it reflects later
     * loads, and any change made through it changes the store.
     */
    public final class TrendReader {
        public final boolean isLoaded() {
            return TrendStore.this.isLoaded();
        }

        public final boolean isHasMore() {
            return TrendStore.this.isHasMore();
        }

        public final java.util.List<String> getKeys() {
            return TrendStore.this.getKeys();
        }

        /**
         * Returns null both for a null key and for a key not in trends.
         */
        public final com.mivelor.zodiac.model.trend.Trend findTrend(String key) {
            if (key == null) {
                return null;
            }
            return TrendStore.this.getTrends().get(key);
        }
    }

    public final class TrendLoader {
        /**
         * True from the request until its response is handled. It blocks a second loadNext, so two
         * requests never go out with the same start offset.
         */
        public boolean loading;
        public final boolean isLoading() {
            return this.loading;
        }

        public final void setLoading(boolean b) {
            this.loading = b;
        }

        public final void loadNext() {
            if (loading) {
                return;
            }

            loading = true;

            // The next page starts where the held keys end; with 20 keys held, start is 20.
            int start = TrendStore.this.getKeys().size();
            Map params = MapsKt.mapOf(
                    TuplesKt.to("start", start),
                    TuplesKt.to("offset", 10)
            );

            // Captures start, so the response is judged against the offset it was requested with
            // even if keys have grown since.
            final class TrendListCallback extends Lambda<Unit> implements Function1<ApiClient.Response, Unit> {
                TrendListCallback() {
                    super(1);
                }

                public final void onResponse(ApiClient.Response response) {
                    Intrinsics.checkParameterIsNotNull(response, "response");
                    if (response.getStatus() == ApiClient.ResultStatus.SUCC) {
                        com.mivelor.zodiac.model.trend.Trend[] loaded = new com.google.gson.Gson().fromJson(response.getContent(), Trend[].class);
                        // A short page ends paging. A page of exactly 10 leaves hasMore true; the
                        // following request then returns an empty page, whose length of 0 ends it.
                        if (loaded.length < 10) {
                            TrendStore.this.setHasMore(false);
                        }

                        Intrinsics.checkExpressionValueIsNotNull(loaded, "loaded");

                        for (Trend trend : loaded) {
                            // Duplicates are logged and skipped, so keys stay unique.
                            if (!TrendStore.this.getKeys().contains(trend.getKey())) {
                                TrendStore.this.getKeys().add(trend.getKey());
                                TrendStore.this.getTrends().put(trend.getKey(), trend);
                                ZodiacApp.Companion.getApiClient().getCounters().putCounter(trend.getKey(), trend.getCounter());
                            } else {
                                AppHelper.instance.consume("WARNING!!! duplicated key!!");
                            }
                        }

                        // Only page one is compared with the remembered newest key, to count how
                        // many trends are new since the last load.
                        if (!(loaded.length == 0) && start == 0) {
                            // If the newest key is unchanged, no offset is posted, but the key is
                            // still written again below.
                            if (!Intrinsics.areEqual(loaded[0].getKey(), UserPrefs.INSTANCE.getLastLoadTrend())) {
                                // index of the previously newest trend, i.e. the number of new trends
                                int offset = loaded.length;
                                int size = loaded.length;
                                // The search starts at 1 because index 0 is already known to
                                // differ. A remembered key found at index 3 gives offset 3. If it
                                // is not found in a full page, the offset stays 10.
                                for (int i = 1; i < size; i++) {
                                    if (Intrinsics.areEqual(loaded[i].getKey(), UserPrefs.INSTANCE.getLastLoadTrend())) {
                                        offset = i;
                                        break;
                                    }
                                }
                                EventBus.getDefault().post(new OffsetValue(offset));
                            }
                            UserPrefs.INSTANCE.setLastLoadTrend(loaded[0].getKey());
                        }
                        // Set even when the page is empty, so refresh() switches to polling after
                        // any successful first response.
                        TrendStore.this.setLoaded(true);
                        // Posts the whole page as received, including any keys skipped above as
                        // duplicates.
                        EventBus.getDefault().post(new TrendList(loaded));
                    } else {
                        EventBus.getDefault().post(new TrendLoadFailed());
                        // The failure event is always posted, but the system error is logged only
                        // when isOnline() is true.
                        if (AppHelper.instance.isOnline()) {
                            AnalyticsLogger.INSTANCE.logSysError("load_trend_list");
                        }
                    }
                    // Reached on both branches, so the next loadNext can run.
                    TrendStore.TrendLoader.this.setLoading(false);
                }

                @Override
                public Unit invoke(ApiClient.Response o1) {
                    onResponse(o1);
                    return Unit.INSTANCE;
                }
            }

            ZodiacApp.Companion.getApiClient().get("/trend/list", params, new TrendListCallback());
        }

        /**
         * Reports a view of the given key to /trend/view and ignores the response.
         */
        public final void openTrend(String key) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            Map params = MapsKt.mapOf(TuplesKt.to("key", key));

            ZodiacApp.Companion.getApiClient().post("/trend/view", params, response -> Unit.INSTANCE);
        }
    }
}
