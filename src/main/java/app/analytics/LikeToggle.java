/*
 * Binds a like button (holder, icon and count text) to one content item and keeps three records in
 * step: the LikeCache entry (client flag, server flag, count, timestamp), the server through the
 * ApiClient likes sync, and the shared Counter. A click goes to toggleLike. It flips the client
 * flag in the cache and calls the server only when the cached entry is missing or older than
 * timeoutMillis. applyLikeChange then compares the cache with the state at click time. On a change
 * it moves the rating score and, on the main thread, calls onToggled, posts a KeyEntry event and
 * clears busy. LikeStyler works out the shown count and colors, and LikeFactory builds toggles or
 * renders counts without one.
 */
package app.analytics;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.comment.cache.LikeRequester;
import app.dao.LikeCache;
import app.event.KeyEntry;
import app.model.ContentType;
import app.prefs.RatingPrefs;
import app.config.ViewExtensionsKt;
import com.mivelor.zodiac.R;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.dao.model.Like;
import com.mivelor.zodiac.model.Comment;
import com.mivelor.zodiac.model.Counter;
import com.mivelor.zodiac.model.article.Post;
import com.mivelor.zodiac.model.billing.Wish;
import com.mivelor.zodiac.model.poll.Poll;
import com.mivelor.zodiac.model.trend.Photo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class LikeToggle {
    /**
     * Identifies both the LikeCache entry and the Counter for this item.
     */
    public final String key;
    public final Object target;
    /**
     * Set from the target's class in the constructor; its priority is how much a like moves the
     * rating score.
     */
    public final ContentType targetType;

    public final View holder;
    public final ImageView icon;
    public final TextView text;
    /**
     * likedColor and emptyColor are color resource ids that render resolves through
     * AppHelper.getColor.
     */
    public final int likedColor;
    public final int emptyColor;
    /**
     * When true, the icon is always white and the text color is left as it is.
     */
    public final boolean onDark;
    public final boolean compact;

    public final boolean showWhenZero;
    public final Function1<? super Boolean, Unit> onToggled;

    /**
     * Client-liked state taken at the start of a click; applyLikeChange compares the cache with it
     * to find out whether the toggle took effect.
     */
    public boolean clientLiked;
    /**
     * Set by toggleLike and cleared by applyLikeChange; clicks that arrive while it is set are
     * ignored.
     */
    public boolean busy;

    /**
     * Server-side like count for the key, fetched once here; server callbacks change it, and
     * countFor uses it as the base.
     */
    public final Counter counter;

    public final LikeCache likeStore;
    public final ApiClient syncClient;

    // a cached like younger than this is only changed locally
    public static final int timeoutMillis = 300000;

    /**
     * Throws IllegalArgumentException for any target that is not a Post, Poll, Comment, Photo or
     * Wish. The first render happens before the click listener is attached.
     */
    public LikeToggle(
            String key,
            Object target,
            ImageView icon,
            TextView text,
            View holder,
            int likedColor,
            int emptyColor,
            boolean onDark,
            boolean compact,
            boolean showWhenZero,
            Function1<? super Boolean, Unit> onToggled) {
        this.key = key;
        this.target = target;
        this.icon = icon;
        this.text = text;
        this.holder = holder;
        this.likedColor = likedColor;
        this.emptyColor = emptyColor;
        this.onDark = onDark;
        this.compact = compact;
        this.showWhenZero = showWhenZero;
        this.onToggled = onToggled;

        this.likeStore = LikeCache.instance;

        this.syncClient = ZodiacApp.Companion.getApiClient();
        // The counter comes from the same ApiClient instance's counters, looked up by key.
        this.counter = ZodiacApp.Companion.getApiClient().getCounters().getCounter(key);

        if (target instanceof Post) {
            this.targetType = ContentType.ARTICLE;
        } else if (target instanceof Poll) {
            this.targetType = ContentType.POLL;
        } else if (target instanceof Comment) {
            this.targetType = ContentType.COMMENT;
        } else if (target instanceof Photo) {
            this.targetType = ContentType.PHOTO;
        } else if (target instanceof Wish) {
            this.targetType = ContentType.WISH;
        } else {
            throw new IllegalArgumentException("unsupported type of target");
        }

        refreshState();

        holder.setOnClickListener(view -> toggleLike());
    }

    /**
     * Four paths depending on the cache entry. Liked and younger than timeoutMillis: cancel
     * locally only. Liked and older: cancel locally, then on the server. No entry: create one and
     * like on the server. Not liked: like locally, plus on the server if older. For example, a
     * like stored 120000 ms ago is under 300000, so only the local flag changes.
     */
    public final void toggleLike() {
        if (this.busy) return;
        this.busy = true;

        long nowMillis = System.currentTimeMillis();
        Like dao = likeStore.findByKey(key);

        // clientLiked records the state before this click, which applyLikeChange needs to detect
        // the flip.
        if (dao != null && dao.getClient()) {
            // just liked in either client or server
            clientLiked = true;

            if (nowMillis - dao.getTimestamp() < timeoutMillis) {
                // the cached liking is not timed out, just do client cancel
                logDebug("just liked (in either client or server), do client cancel");

                // The result is ignored; if the write failed, tryCancelLike has already restored
                // the liked flag, so applyLikeChange sees no change and just clears busy.
                tryCancelLike(dao);
                applyLikeChange();
            } else {
                // the cached liking is timed out, do both cancel
                logDebug("the cached like is timed out, do both cancel");

                // The server cancel is attempted only after the local cancel has been stored.
                if (tryCancelLike(dao)) {
                    cancelOnServer(dao, () -> {
                        applyLikeChange();
                        return Unit.INSTANCE;
                    });
                }
            }
        } else {
            clientLiked = false;

            if (dao == null) {
                logDebug("no cache, never liked this target, client like first then server like");

                // applyLikeChange runs from the callback, after the server sync or the storage
                // failure path.
                likeWithoutCache(() -> {
                    applyLikeChange();
                    return Unit.INSTANCE;
                });
            } else {
                if (nowMillis - dao.getTimestamp() < timeoutMillis) {
                    // the cached cancelling is not timed out, just do client like
                    logDebug("just cancelled like (in either client or server), do client like");

                    tryLike(dao);
                    applyLikeChange();
                } else {
                    // the cached cancelling liking is timed out
                    logDebug("the cached cancelling like is timed out, do both like");

                    // The server like is sent only after the local like has been stored.
                    if (tryLike(dao)) {
                        likeOnServer(dao, () -> {
                            applyLikeChange();
                            return Unit.INSTANCE;
                        });
                    }
                }
            }
        }
    }

    /**
     * @return true if operation is ok
     */
    public final boolean tryCancelLike(Like dao) {
        // The flag is cleared and rendered before it is persisted. If updateTimestamp fails, the
        // toast also detaches the click listener and the flag is set back, so the entry and the
        // view return to liked.
        unlikeLocally(dao);
        if (likeStore.updateTimestamp(dao)) {
            return true;
        } else {
            showStorageError();
            likeLocally(dao);
            return false;
        }
    }

    /**
     * @return true if operation is ok
     */
    public final boolean tryLike(Like dao) {
        // Mirror of tryCancelLike: the like is shown first, and a failed write rolls the client
        // flag back to not liked.
        likeLocally(dao);
        if (likeStore.updateTimestamp(dao)) {
            return true;
        } else {
            showStorageError();
            unlikeLocally(dao);
            return false;
        }
    }

    public final void refreshState() {
        // A missing entry renders as not liked, with the Counter value as the count.
        Like dao = likeStore.findByKey(key);
        renderState(dao);
    }

    public final void applyLikeChange() {
        // Only runs as the end of a click that set busy.
        if (!busy) return;

        Like dao = likeStore.findByKey(key);
        // No cache entry counts as not liked.
        boolean nextClientLiked = dao != null && dao.getClient();
        // Example: clientLiked was false and tryLike stored client=true, so the flag flipped and
        // the rating score rises by targetType's priority.
        if (clientLiked != nextClientLiked) {
            clientLiked = nextClientLiked;

            // Copy of the new state for the posted lambda.
            final boolean liked = nextClientLiked;

            if (clientLiked) {
                RatingPrefs ratingPrefs = RatingPrefs.instance;
                ratingPrefs.setRatingWill(ratingPrefs.getRatingWill() + targetType.getPriority());
            } else {
                RatingPrefs ratingPrefs = RatingPrefs.instance;
                ratingPrefs.setRatingWill(ratingPrefs.getRatingWill() - targetType.getPriority());
            }

            // busy stays set until this posted block runs on the main handler, so clicks that
            // arrive before then are still ignored.
            ZodiacApp.Companion.getMainHandler().post(() -> {
                onToggled.invoke(liked);
                org.greenrobot.eventbus.EventBus.getDefault().post(new KeyEntry(key, liked));
                busy = false;
            });
        } else {
            // No flip, as after a rolled-back write, so only busy is cleared and no callback or
            // event is sent.
            busy = false;
        }
    }

    public final void unlikeLocally(Like dao) {
        dao.setClient(false);
        renderState(dao);
    }

    /**
     * If createLike returns null, the toast detaches the listener and action still runs;
     * applyLikeChange then finds no entry, sees no change and clears busy.
     */
    public final void likeWithoutCache(Function0<Unit> action) {
        Like dao = likeStore.createLike(key);
        if (dao == null) {
            showStorageError();
            action.invoke();
        } else {
            likeLocally(dao);
            likeOnServer(dao, action);
        }
    }

    public final void likeLocally(Like dao) {
        dao.setClient(true);
        renderState(dao);
    }

    public final void cancelOnServer(Like dao, Function0<Unit> action) {
        // A server flag that is already false means nothing needs sending, but action still runs
        // so the click is finished.
        if (!dao.getServer()) {
            logDebug("server is still in cancel status, no need to sync.");
            action.invoke();
            return;
        }

        // Sends the cached count with the unlike; action runs whether or not the sync succeeded.
        syncClient.getLikes().sync(target, false,
                dao.getCount(), (success, count) -> {
                    if (success) {
                        // Kept at 0 or above; the entry is read again so the latest cached object
                        // is updated.
                        counter.setLike(Math.max(counter.getLike() - 1, 0));

                        Like cached = likeStore.findByKey(key);
                        if (cached != null) {
                            cached.setServer(false);
                            // After a failed sync the entry keeps server=true with client=false,
                            // and countFor shows the counter minus one.
                            cached.setCount(0);
                            likeStore.updateTimestamp(cached);
                        }
                    }
                    action.invoke();
                    return Unit.INSTANCE;
                });
    }

    public final void likeOnServer(Like dao, Function0<Unit> action) {
        // A server flag that is already true means the server has this like, so only action runs.
        if (dao.getServer()) {
            logDebug("server is still in like status, no need to sync.");
            action.invoke();
            return;
        }

        // A new like has no server count yet, so 0 is sent.
        syncClient.getLikes().sync(target,
                true, 0, (success, count) -> {
                    if (success) {
                        // On success the counter goes up by one and the entry stores the count the
                        // server returned.
                        counter.setLike(counter.getLike() + 1);

                        Like cached = likeStore.findByKey(key);
                        if (cached != null) {
                            cached.setServer(true);
                            cached.setCount(count);
                            likeStore.updateTimestamp(cached);
                        }
                    }
                    action.invoke();
                    return Unit.INSTANCE;
                });
    }

    public final void renderState(Like dao) {
        LikeStyler.instance
                .render(dao, counter, icon, text,
                        likedColor, emptyColor, onDark, compact, showWhenZero);
    }

    /**
     * Removing the click listener stops any further toggles on this holder after a storage
     * failure.
     */
    public final void showStorageError() {
        Toast.makeText(holder.getContext(), R.string.toast_storage_failure, Toast.LENGTH_SHORT).show();
        holder.setOnClickListener(null);
    }

    public final void logDebug(String desc) {
    }

    public static final class LikeStyler {
        public static final LikeStyler instance = new LikeStyler();

        /**
         * Adds a change that is still only local to the server count. Example with counter 10:
         * client=server gives 10, client liked only gives 11, and server liked only gives 9.
         * Counter 0 with server liked only gives 0, because of the floor.
         */
        public final int countFor(Like dao, Counter counter) {
            return dao == null ? counter.getLike() :
                    ((dao.getClient() == dao.getServer())
                            ? counter.getLike() :
                            (dao.getClient()
                                    ? counter.getLike() + 1 : Math.max(counter.getLike() - 1, 0)));
        }

        public final void render(Like dao, Counter counter,
                    ImageView icon, TextView text,
                    int likedColor,
                    int emptyColor,
                    boolean onDark,
                    boolean compact,
                    boolean showWhenZero) {
            int count = countFor(dao, counter);
            // The compact form goes through AppHelper.formatCompactNumber; otherwise the plain
            // integer is shown.
            text.setText(compact ? AppHelper.instance
                    .formatCompactNumber(count) : String.valueOf(count));

            // The text is hidden only when the count is 0 and showWhenZero is false.
            if (showWhenZero || count != 0) {
                ViewExtensionsKt.show(text);
            } else {
                ViewExtensionsKt.hide(text);
            }

            // The liked look follows the client flag only, so a like that is not yet synced
            // already shows as full.
            if (dao != null && dao.getClient()) {
                int liked = AppHelper.instance
                        .getColor(onDark ? R.color.white : likedColor);
                icon.setImageResource(R.drawable.ic_like_full);
                icon.setColorFilter(liked, PorterDuff.Mode.SRC_IN);
                if (!onDark) {
                    text.setTextColor(liked);
                }
            } else {
                int empty = AppHelper.instance
                        .getColor(onDark ? R.color.white : emptyColor);
                icon.setImageResource(R.drawable.ic_like_empty);
                icon.setColorFilter(empty, PorterDuff.Mode.SRC_IN);
                if (!onDark) {
                    text.setTextColor(empty);
                }
            }
        }
    }

    public static final class LikeFactory {
        // emptyColor falls back to darken_color when bit 0x20 of mask is set
        public static void bindCount$default(LikeFactory factory, String key,
                                             ImageView icon, TextView text,
                                             boolean onDark, boolean compact, int emptyColor,
                                             int mask, Object marker) {
            // Only bit 0x20 of mask is read; the other bits and marker have no effect.
            factory.bindCount(key, icon, text, onDark, compact,
                    (mask & 0x20) != 0 ? R.color.darken_color : emptyColor);
        }

        public final LikeToggle create(String key, Object target,
                          ImageView icon, TextView text, View holder,
                          int likedColor,
                          int emptyColor,
                          boolean onDark,
                          boolean compact,
                          boolean showWhenZero,
                          Function1<? super Boolean, Unit> onToggled) {
            return new LikeToggle(key, target, icon, text, holder,
                    likedColor, emptyColor, onDark, compact, showWhenZero, onToggled);
        }

        /**
         * Renders a like's state with no toggle and no click handling; the liked color is fixed to
         * highlight_color, and a count of 0 hides the text because showWhenZero is false.
         */
        public final void bindCount(String key,
                       ImageView icon,
                       TextView text,
                       boolean onDark,
                       boolean compact,
                       int emptyColor) {
            Counter counter = ZodiacApp.Companion.getApiClient()
                    .getCounters().getCounter(key);
            Like dao = LikeCache.instance.findByKey(key);
            LikeStyler.instance.render(dao, counter, icon, text,
                    R.color.highlight_color, emptyColor, onDark, compact, false);
        }

        /**
         * Gives the same number a LikeToggle for this key would show, using the same
         * cache-plus-counter logic.
         */
        public final int getDisplayCount(String key) {
            Like dao = LikeCache.instance.findByKey(key);
            Counter counter = ZodiacApp.Companion.getApiClient()
                    .getCounters().getCounter(key);
            return LikeStyler.instance.countFor(dao, counter);
        }
    }

    public static final LikeFactory factory = new LikeFactory();
}
