/*
 * Keeps trend photos in memory and uses the server API to load, list, submit, delete and check
 * them. Photos sit in one key-to-photo map. Each of the two SortState objects (LIKES and TIME)
 * keeps per-target lists of photo keys, plus loaded, loading and hasMore flags. PhotoActions sends
 * the requests, and its response callbacks update these maps, the PhotoCache store, the counter
 * registry and the posted-target preference set. Results reach callers through the main handler,
 * or listeners through EventBus. PhotoQuery only reads that shared state, and clear() empties all
 * of it.
 */
package app.comment.cache;

import app.analytics.AnalyticsLogger;
import app.analytics.AppHelper;
import app.analytics.ApiClient.Response;
import app.analytics.ApiClient.ResultStatus;
import app.dao.PhotoCache;
import app.event.PhotoSortBundle;
import app.event.SortedTarget;
import app.model.SortOrder;
import app.model.ZodiacSign;
import app.notify.TopicSubscriber;
import app.prefs.UserPrefs;
import app.profile.UserProfile;
import app.trend.util.TrendPrefs;

import com.google.gson.Gson;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.model.Counter;
import com.mivelor.zodiac.model.trend.Deletion;
import com.mivelor.zodiac.model.trend.Photo;
import com.mivelor.zodiac.model.trend.Size;
import com.mivelor.zodiac.model.trend.Status;
import com.mivelor.zodiac.model.trend.Trend;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory cache of trend photos and their sorted lists per target.
 */
public final class PhotoRepository {
    /**
     * Inner class, so every action reads and writes the enclosing repository's maps directly
     * rather than holding its own state.
     */
    public final class PhotoActions {

        /**
         * Asks the server to delete a photo and purges it locally only after a SUCC response. The
         * outcome reaches the caller as success or failure, posted to the main handler.
         */
        public final void delete(final Photo photo, final Function0<Unit> success, final Function0<Unit> failure) {
            Intrinsics.checkNotNullParameter(photo, "photo");
            Intrinsics.checkNotNullParameter(success, "success");
            Intrinsics.checkNotNullParameter(failure, "failure");

            String uid = UserProfile.INSTANCE.getUserId();
            // A missing user id is sent as an empty string, so the request always carries both
            // keys.
            Map<String, String> params = MapsKt.mutableMapOf(
                    TuplesKt.to("key", photo.getKey()),
                    TuplesKt.to("uid", uid == null ? "" : uid));


            // The super(1) argument is the lambda's arity. The ApiClient calls invoke with the
            // response, which forwards to handleResponse.
            final class DeleteCallback extends Lambda<Unit> implements Function1<Response, Unit> {

                public DeleteCallback() {
                    super(1);
                }

                @Override
                public Unit invoke(Response response) {
                    handleResponse(response);
                    return Unit.INSTANCE;
                }

                public void handleResponse(Response response) {
                    Intrinsics.checkNotNullParameter(response, "response");
                    // Any status other than SUCC leaves the in-memory maps, PhotoCache and
                    // preferences untouched and only reports failure.
                    if (response.getStatus() == ResultStatus.SUCC) {

                        AnalyticsLogger.INSTANCE.logEventMap("cta_photo", MapsKt.mapOf(TuplesKt.to("action", "delete")));

                        PhotoRepository.this.getPhotos().remove(photo.getKey());
                        // getOrCreateList creates an empty list when the target was never listed,
                        // in which case remove is simply a no-op.
                        PhotoRepository.this.getOrCreateList(photo.getTarget(), SortOrder.LIKES).remove(photo.getKey());
                        PhotoRepository.this.getOrCreateList(photo.getTarget(), SortOrder.TIME).remove(photo.getKey());

                        PhotoCache.INSTANCE.deleteTrendPhoto(photo);
                        // The posted-id set holds trend targets, not photo keys, because submit
                        // adds photo.getTarget(). The set is read, changed and written back
                        // through setPostedIds so the change is kept.
                        Set<String> set = TrendPrefs.instance.getPostedIds();
                        Intrinsics.checkNotNull(set);
                        set.remove(photo.getTarget());
                        TrendPrefs.instance.setPostedIds(set);

                        final class DeleteSuccess extends Lambda<Unit> implements Function0<Unit> {
                            public DeleteSuccess() {
                                super(0);
                            }

                            @Override
                            public Unit invoke() {
                                run();
                                return Unit.INSTANCE;
                            }

                            public void run() {
                                success.invoke();
                            }
                        }
                        // The caller's success runs through the main handler, and only after every
                        // local removal above has finished.
                        ZodiacApp.Companion.getMainHandler().post(new DeleteSuccess()::run);

                    } else {
                        final class DeleteFailure extends Lambda<Unit> implements Function0<Unit> {
                            public DeleteFailure() {
                                super(0);
                            }

                            @Override
                            public Unit invoke() {
                                run();
                                return Unit.INSTANCE;
                            }

                            public void run() {
                                failure.invoke();
                            }
                        }
                        ZodiacApp.Companion.getMainHandler().post(new DeleteFailure()::run);
                    }
                }
            }
            // The call returns at once; all cache changes happen later inside DeleteCallback.
            ZodiacApp.Companion.getApiClient().post("/trend/photo/delete", params, new DeleteCallback());
        }

        /**
         * Fetches one photo by key, stores it in the photo map and the counter registry, and hands
         * it to success on the main handler.
         */
        public final void loadPhoto(final String key,
                                    final Function1<? super Photo, Unit> success,
                                    final Function0<Unit> failure) {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(success, "success");
            Intrinsics.checkNotNullParameter(failure, "failure");

            final class LoadPhotoCallback extends Lambda<Unit> implements Function1<Response, Unit> {

                public LoadPhotoCallback() {
                    super(1);
                }

                @Override
                public Unit invoke(Response response) {
                    handleResponse(response);
                    return Unit.INSTANCE;
                }

                public void handleResponse(Response response) {
                    Intrinsics.checkNotNullParameter(response, "response");
                    if (response.getStatus() == ResultStatus.SUCC) {
                        // Gson builds the Photo from the raw response content. The photo is stored
                        // under the requested key, while its counter is stored under the key
                        // inside the parsed photo.
                        Photo photo = new Gson().fromJson(response.getContent(), Photo.class);
                        PhotoRepository.this.getPhotos().put(key, photo);
                        ZodiacApp.Companion.getApiClient().getCounters().putCounter(photo.getKey(), photo.getCounter());

                        final class LoadPhotoSuccess extends Lambda<Unit> implements Function0<Unit> {
                            public LoadPhotoSuccess() {
                                super(0);
                            }

                            @Override
                            public Unit invoke() {
                                run();
                                return Unit.INSTANCE;
                            }

                            public void run() {
                                success.invoke(photo);
                            }
                        }
                        ZodiacApp.Companion.getMainHandler().post(new LoadPhotoSuccess()::run);
                    } else {
                        final class LoadPhotoFailure extends Lambda<Unit> implements Function0<Unit> {
                            public LoadPhotoFailure() {
                                super(0);
                            }

                            @Override
                            public Unit invoke() {
                                run();
                                return Unit.INSTANCE;
                            }

                            public void run() {
                                failure.invoke();
                            }
                        }
                        // Failure is posted first, and the system error is logged only while the
                        // device is online, so offline failures go unreported.
                        ZodiacApp.Companion.getMainHandler().post(new LoadPhotoFailure()::run);

                        if (AppHelper.instance.isOnline()) {
                            AnalyticsLogger.INSTANCE.logSysError("load_photo_entity");
                        }
                    }
                }
            }
            ZodiacApp.Companion.getApiClient().get("/trend/photo/entity", MapsKt.mapOf(TuplesKt.to("key", key)), new LoadPhotoCallback());
        }

        /**
         * Fetches the next page of up to 10 photo keys for a target and sort order and appends any
         * new ones to that list. Completion is announced on EventBus rather than through a
         * callback.
         */
        public final void loadPhotoList(final String target, final SortOrder sort) {
            Intrinsics.checkNotNullParameter(target, "target");
            Intrinsics.checkNotNullParameter(sort, "sort");

            // Stops a second request for the same target and sort while one is in flight, since
            // both would use the same start offset.
            if (isLoading(target, sort)) {
                return;
            }
            // Set before the request and reset in the callback on both the success and the failure
            // path.
            PhotoRepository.this.getSortState(sort).getLoading().put(target, true);
            final List<String> list = getOrCreateList(target, sort);
            // The page offset is the number of keys already held. For example, a list of 20 keys
            // sends start=20 with offset=10, asking for items 20 to 29.
            int start = list.size();
            Map<String, Object> params = MapsKt.mapOf(
                    TuplesKt.to("target", target),
                    TuplesKt.to("sort", sort.name()),
                    TuplesKt.to("start", start),
                    TuplesKt.to("offset", 10));

            final class LoadPhotoListCallback extends Lambda<Unit> implements Function1<Response, Unit> {

                public LoadPhotoListCallback() {
                    super(1);
                }

                @Override
                public Unit invoke(Response response) {
                    handleResponse(response);
                    return Unit.INSTANCE;
                }

                public void handleResponse(Response response) {
                    Intrinsics.checkNotNullParameter(response, "response");

                    if (response.getStatus() == ResultStatus.SUCC) {
                        Photo[] loaded = new Gson().fromJson(response.getContent(), Photo[].class);

                        // A short page ends paging for this target. For example, 7 photos returned
                        // against the page size of 10 sets hasMore to false, and
                        // PhotoQuery.hasMore then reports false.
                        if (loaded.length < 10) {
                            PhotoRepository.this.getSortState(sort).getHasMore().put(target, false);
                        }

                        Intrinsics.checkNotNullExpressionValue(loaded, "loaded");
                        for (Photo photo : loaded) {
                            // Keys already in the list are skipped, so a repeated page or an entry
                            // added by submit is not duplicated.
                            if (!list.contains(photo.getKey())) {
                                //New entry, add.
                                list.add(photo.getKey());
                                PhotoRepository.this.getPhotos().put(photo.getKey(), photo);

                                /**
                                 * Save to persistence
                                 */
                                PhotoCache.INSTANCE.updateTrendPhoto(photo);

                                ZodiacApp.Companion.getApiClient().getCounters().putCounter(photo.getKey(), photo.getCounter());
                            }
                        }

                        // Marks the target as loaded even when the page was empty.
                        PhotoRepository.this.getSortState(sort).getLoaded().put(target, true);

                        // The bundle carries the whole response array, including photos that were
                        // already in the list and were skipped above.
                        EventBus.getDefault().post(new PhotoSortBundle(target, sort, loaded));

                    } else {
                        // On failure, listeners get a SortedTarget event instead of a bundle, and
                        // hasMore and loaded stay as they were.
                        EventBus.getDefault().post(new SortedTarget(target, sort));
                        if (AppHelper.instance.isOnline()) {
                            AnalyticsLogger.INSTANCE.logSysError("load_photo_list");
                        }
                    }

                    // Clears the loading flag so the next loadPhotoList call for this target and
                    // sort can go through.
                    PhotoRepository.this.getSortState(sort).getLoading().put(target, false);
                }

            }
            ZodiacApp.Companion.getApiClient().get("/trend/photo/list", params, new LoadPhotoListCallback());
        }

        /**
         * A target that was never requested counts as not loading.
         */
        public final boolean isLoading(String target, SortOrder sort) {
            Intrinsics.checkNotNullParameter(target, "target");
            Intrinsics.checkNotNullParameter(sort, "sort");
            // The null fallback covers a target mapped explicitly to null.
            Boolean result = PhotoRepository.this.getSortState(sort).getLoading().getOrDefault(target, false);
            return result != null ? result : false;
        }

        /**
         * Loads the counter and status of a photo.
         */
        public final void loadStatus(final String key, final Function1<? super Status, Unit> complete) {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(complete, "complete");

            // Skip when the status was checked less than a minute ago
            final long currentTime = System.currentTimeMillis();
            // A key that has never been checked counts as last checked at time 0, so its first
            // check always passes the throttle.
            long lastChecked = PhotoRepository.this.getStatusCheckTimes().getOrDefault(key, null) != null ? PhotoRepository.this.getStatusCheckTimes().get(key).longValue() : 0L;
            // For example, a check 30,000 ms after the previous one returns at once without
            // calling complete. A check at 60,000 ms or later goes ahead.
            if (currentTime - lastChecked < 60_000L) {
                return;
            }
            // The time is recorded before the request is sent, so a failed request also blocks new
            // checks of this key for a minute.
            PhotoRepository.this.getStatusCheckTimes().put(key, currentTime);

            Map<String, String> params = MapsKt.mapOf(TuplesKt.to("key", key));

            // PhotoStatusCallback stores the returned counter and calls complete only when the
            // response is SUCC.
            ZodiacApp.Companion.getApiClient().get("/trend/photo/status", params, new PhotoStatusCallback(key, complete));
        }

        /**
         * Posts a new photo for a trend along with the user's profile data. On success it builds
         * the Photo locally from the server's key and inserts it into the sorted lists, PhotoCache
         * and the posted targets.
         */
        public final void submit(final Trend trend,
                                 final String content,
                                 final String url,
                                 final Size size,
                                 final String thumbnail,
                                 final Size thumbnailSize,
                                 final boolean silent,
                                 final Function1<? super Photo, Unit> success,
                                 final Function0<Unit> failure) {
            Intrinsics.checkNotNullParameter(trend, "trend");
            Intrinsics.checkNotNullParameter(content, "content");
            Intrinsics.checkNotNullParameter(url, "url");
            Intrinsics.checkNotNullParameter(size, "size");
            Intrinsics.checkNotNullParameter(thumbnail, "thumbnail");
            Intrinsics.checkNotNullParameter(thumbnailSize, "thumbnailSize");
            Intrinsics.checkNotNullParameter(success, "success");
            Intrinsics.checkNotNullParameter(failure, "failure");

            // The send event is logged before the request, whatever its outcome.
            AnalyticsLogger.INSTANCE.logEventMap("cta_photo", MapsKt.mapOf(TuplesKt.to("action", "send")));

            final String zodiac = UserPrefs.INSTANCE.getZodiacName();
            final String author = UserProfile.INSTANCE.getDisplayName(true);
            final String avatar = UserProfile.INSTANCE.getAvatarUrl();
            final String gender = UserProfile.INSTANCE.getGenderUpperCase();
            final String firebaseToken = TopicSubscriber.INSTANCE.getFcmToken();
            final String facebookId = UserProfile.INSTANCE.getFacebookId();
            final String deviceId = UserProfile.INSTANCE.getDeviceId();
            final String userId = UserProfile.INSTANCE.getUserId();
            // Dimensions and the silent flag are sent as strings, and optional profile values that
            // are null are sent as empty strings.
            Map<String, String> params = MapsKt.mutableMapOf(TuplesKt.to("target", trend.getKey()),
                    TuplesKt.to("trend", trend.getTitle()),
                    TuplesKt.to("content", content),
                    TuplesKt.to("url", url),
                    TuplesKt.to("width", String.valueOf(size.getWidth())),
                    TuplesKt.to("height", String.valueOf(size.getHeight())),
                    TuplesKt.to("thumbnail", thumbnail),
                    TuplesKt.to("thumbnail_width", String.valueOf(thumbnailSize.getWidth())),
                    TuplesKt.to("thumbnail_height", String.valueOf(thumbnailSize.getHeight())),
                    TuplesKt.to("silent", String.valueOf(silent)),
                    TuplesKt.to("author", author),
                    TuplesKt.to("avatar", avatar != null ? avatar : ""),
                    TuplesKt.to("gender", gender),
                    TuplesKt.to("zodiac", zodiac),
                    TuplesKt.to("firebase_token", firebaseToken != null ? firebaseToken : ""),
                    TuplesKt.to("facebook_id", facebookId != null ? facebookId : ""),
                    TuplesKt.to("device_id", deviceId != null ? deviceId : ""),
                    TuplesKt.to("user_id", userId != null ? userId : ""));

            final class SubmitCallback extends Lambda<Unit> implements Function1<Response, Unit> {

                public SubmitCallback() {
                    super(1);
                }

                @Override
                public Unit invoke(Response response) {
                    // handleResponse can throw the checked JSONException, which invoke cannot
                    // declare, so rethrow passes it on.
                    try {
                        handleResponse(response);
                    } catch (JSONException e) {
                        // Rethrow the checked exception unchanged
                        throw rethrow(e);
                    }
                    return Unit.INSTANCE;
                }

                @SuppressWarnings("unchecked")
                private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }

                public void handleResponse(Response response) throws JSONException {
                    Intrinsics.checkNotNullParameter(response, "response");

                    if (response.getStatus() == ResultStatus.SUCC) {
                        // Parsing a malformed response throws JSONException, which reaches the
                        // ApiClient through invoke.
                        JSONObject object = new JSONObject(response.getContent());

                        // A SUCC response without a key field is treated as a failure, and nothing
                        // is cached.
                        if (object.has("key")) {
                            final String id = object.getString("key");
                            Intrinsics.checkNotNullExpressionValue(id, "key");
                            // The server returns only the key, so the rest of the photo is rebuilt
                            // from the submitted values, with the current time and a zeroed
                            // counter.
                            final Photo photo = new Photo(id, trend.getKey(), trend.getTitle(), true, Deletion.NONE, content, url, size.getWidth(), size.getHeight(), url, thumbnailSize.getWidth(), thumbnailSize.getHeight(), silent, new Date(), author, avatar, gender, zodiac, firebaseToken, facebookId, deviceId, userId, new Counter(0, 0, 0, 0, 0));

                            PhotoRepository.this.getPhotos().put(id, photo);
                            ZodiacApp.Companion.getApiClient().getCounters().putCounter(photo.getKey(), photo.getCounter());
                            // The new key is appended to the LIKES list only when no pages remain
                            // for its target. Adding it earlier would raise list.size(), which
                            // loadPhotoList uses as the next start offset.
                            if (!PhotoRepository.this.getPhotoQuery().hasMore(photo.getTarget(), SortOrder.LIKES)) {
                                Map<String, CopyOnWriteArrayList<String>> map = PhotoRepository.this.getSortState(SortOrder.LIKES).getLists();
                                String target = photo.getTarget();
                                Object o2 = map.get(target);
                                if (o2 == null) {
                                    o2 = new CopyOnWriteArrayList<String>();
                                    map.put(target, (CopyOnWriteArrayList<String>) o2);
                                }
                                ((CopyOnWriteArrayList<String>) o2).add(id);
                            }
                            // The TIME list always gets the new key at index 0, putting it first
                            // in newest-first order.
                            Map<String, CopyOnWriteArrayList<String>> map = PhotoRepository.this.getSortState(SortOrder.TIME).getLists();
                            String target = photo.getTarget();
                            Object o2 = map.get(target);
                            if (o2 == null) {
                                o2 = new CopyOnWriteArrayList<String>();
                                map.put(target, (CopyOnWriteArrayList<String>) o2);
                            }
                            ((CopyOnWriteArrayList<String>) o2).add(0, id);

                            /**
                             * Save to persistence
                             */
                            PhotoCache.INSTANCE.saveOwned(photo);
                            // Records the trend target as posted. delete removes the same target
                            // again.
                            Set<String> set = TrendPrefs.instance.getPostedIds();
                            Intrinsics.checkNotNull(set);
                            set.add(photo.getTarget());
                            TrendPrefs.instance.setPostedIds(set);


                            final class SubmitSuccess extends Lambda<Unit> implements Function0<Unit> {
                                public SubmitSuccess() {
                                    super(0);
                                }

                                @Override
                                public Unit invoke() {
                                    run();
                                    return Unit.INSTANCE;
                                }

                                public void run() {
                                    success.invoke(photo);
                                }
                            }
                            ZodiacApp.Companion.getMainHandler().post(new SubmitSuccess()::run);
                        } else {
                            final class SubmitFailure extends Lambda<Unit> implements Function0<Unit> {
                                public SubmitFailure() {
                                    super(0);
                                }

                                @Override
                                public Unit invoke() {
                                    run();
                                    return Unit.INSTANCE;
                                }

                                public void run() {
                                    failure.invoke();
                                }
                            }
                            // This failure path is for a SUCC response that lacks a key.
                            ZodiacApp.Companion.getMainHandler().post(new SubmitFailure()::run);
                        }

                    } else {
                        // This failure path is for a status other than SUCC.
                        final class SubmitError extends Lambda<Unit> implements Function0<Unit> {
                            public SubmitError() {
                                super(0);
                            }

                            @Override
                            public Unit invoke() {
                                run();
                                return Unit.INSTANCE;
                            }

                            public void run() {
                                failure.invoke();
                            }
                        }
                        ZodiacApp.Companion.getMainHandler().post(new SubmitError()::run);
                    }
                }
            }
            // Nothing changes locally until SubmitCallback receives the response.
            ZodiacApp.Companion.getApiClient().post("/trend/photo/submit", params, new SubmitCallback());
        }
    }

    /**
     * Read-only access to the repository state that PhotoActions fills.
     */
    public final class PhotoQuery {
        /**
         * Locally cached photo objects.
         */
        public final Photo getPhoto(String key) {
            Intrinsics.checkNotNullParameter(key, "key");
            return PhotoRepository.this.getPhotos().get(key);
        }

        /**
         * Find the target by the photo key.
         */
        public final String findTarget(String key) {
            // The in-memory map is checked first, then the persisted PhotoCache. The result is
            // null when neither holds the key or the photo has no target.
            Intrinsics.checkNotNullParameter(key, "key");
            Photo photo = getPhoto(key);
            String target = photo != null ? photo.getTarget() : null;
            if (target != null) {
                return target;
            }

            Photo cached = PhotoCache.INSTANCE.findTrendPhoto(key);
            return cached != null ? cached.getTarget() : null;
        }

        /**
         * Returns the live copy-on-write list, creating an empty one if needed. Later loads and
         * submits change what the caller holds.
         */
        public final List<String> getTargetList(String target, SortOrder sort) {
            Intrinsics.checkNotNullParameter(target, "target");
            Intrinsics.checkNotNullParameter(sort, "sort");

            return PhotoRepository.this.getOrCreateList(target, sort);
        }

        public final boolean isLoaded(String target, SortOrder sort) {
            Intrinsics.checkNotNullParameter(target, "target");
            Intrinsics.checkNotNullParameter(sort, "sort");
            // Defaults to false until a successful loadPhotoList for this target and sort.
            Boolean result = PhotoRepository.this.getSortState(sort).getLoaded().getOrDefault(target, false);
            return result != null ? result : false;
        }

        public final boolean hasMore(String target, SortOrder sort) {
            Intrinsics.checkNotNullParameter(target, "target");
            Intrinsics.checkNotNullParameter(sort, "sort");
            // Defaults to true, so a target that was never loaded is assumed to have pages to
            // fetch.
            Boolean result = PhotoRepository.this.getSortState(sort).getHasMore().getOrDefault(target, true);
            return result != null ? result : true;
        }
    }

    /**
     * Paging state for one sort order, with every map keyed by trend target.
     */
    public static final class SortState {
        public final Map<String, Boolean> loaded = new LinkedHashMap<String, Boolean>();
        public final Map<String, Boolean> loading = new LinkedHashMap<String, Boolean>();
        public final Map<String, Boolean> hasMore = new LinkedHashMap<String, Boolean>();
        /**
         * Copy-on-write lists let readers iterate while response callbacks add or remove keys.
         */
        public final Map<String, CopyOnWriteArrayList<String>> lists = new LinkedHashMap<String, CopyOnWriteArrayList<String>>();

        /**
         * Empties all four maps but keeps the object, so the sortStates entries stay valid.
         */
        public final void clear() {
            this.loaded.clear();
            this.loading.clear();
            this.hasMore.clear();
            this.lists.clear();
        }

        public final Map<String, CopyOnWriteArrayList<String>> getLists() {
            return this.lists;
        }

        public final Map<String, Boolean> getLoaded() {
            return this.loaded;
        }

        public final Map<String, Boolean> getHasMore() {
            return this.hasMore;
        }

        public final Map<String, Boolean> getLoading() {
            return this.loading;
        }
    }

    /**
     * Shared by both inner classes and keyed by photo key.
     */
    public final Map<String, Photo> photos = new LinkedHashMap<>();
    /**
     * Per-photo-key time of the last status request, in milliseconds, used to throttle loadStatus.
     */
    public final Map<String, Long> statusCheckTimes = new LinkedHashMap<String, Long>();
    public final Map<String, List<ZodiacSign>> targetLists = new LinkedHashMap<String, List<ZodiacSign>>();
    /**
     * Built with exactly the two sort orders. getSortState fails for any SortOrder other than
     * LIKES or TIME.
     */
    public final Map<SortOrder, SortState> sortStates = MapsKt.mapOf(TuplesKt.to(SortOrder.LIKES, new SortState()), TuplesKt.to(SortOrder.TIME, new SortState()));
    public final PhotoActions photoActions = new PhotoActions();
    public final PhotoQuery photoQuery = new PhotoQuery();

    public final PhotoQuery getPhotoQuery() {
        return this.photoQuery;
    }

    public final Map<String, Photo> getPhotos() {
        return this.photos;
    }

    /**
     * Returns the key list for a target and sort, storing a new empty copy-on-write list the first
     * time. Callers can therefore change it in place.
     */
    public final List<String> getOrCreateList(String target, SortOrder sort) {
        Intrinsics.checkNotNullParameter(target, "target");
        Intrinsics.checkNotNullParameter(sort, "sort");
        Map map = getSortState(sort).getLists();
        Object o = map.get(target);
        if (o == null) {
            o = new CopyOnWriteArrayList<String>();
            map.put(target, o);
        }
        return (List) o;
    }

    public final PhotoActions getPhotoActions() {
        return this.photoActions;
    }

    public final Map<String, Long> getStatusCheckTimes() {
        return this.statusCheckTimes;
    }

    /**
     * Resets every cache map and both sort states. Requests still in flight will write into the
     * emptied maps when they complete.
     */
    public final void clear() {
        photos.clear();
        statusCheckTimes.clear();
        targetLists.clear();

        SortState sortState = getSortState(SortOrder.LIKES);
        sortState.clear();
        sortState = getSortState(SortOrder.TIME);
        sortState.clear();
    }

    public final SortState getSortState(SortOrder sort) {
        Intrinsics.checkNotNullParameter(sort, "sort");
        // MapsKt.getValue throws NoSuchElementException for a key the map lacks, rather than
        // returning null.
        return MapsKt.getValue(sortStates, sort);
    }
}
