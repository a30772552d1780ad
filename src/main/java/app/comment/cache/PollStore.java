/*
 * Keeps an in-memory, paged list of polls fetched from the server and shares it with the rest of
 * the app through event-bus posts. The outer class holds the shared state: the ordered key list,
 * the key-to-poll map and the loaded and has-more flags. PollActions pages through /poll/list ten
 * polls at a time and appends keys it has not seen; it also sends one-off requests such as views,
 * votes and single-poll fetches. PollUpdater re-requests the first page through a repeating
 * AppHelper task and puts newly seen polls at the head of the list. PollView reads the same state
 * without changing it.
 */
package app.comment.cache;

import app.analytics.AnalyticsLogger;
import app.analytics.ApiClient;
import app.analytics.AppHelper;
import app.event.IndexValue;
import app.event.PollList;
import app.event.PollLoadFailed;
import app.prefs.UserPrefs;

import com.google.gson.Gson;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.model.poll.Poll;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;

public final class PollStore {
   /**
    * Display order of the polls; its size is the start offset of the next page request.
    * CopyOnWriteArrayList iterates over a snapshot, so readers are not disturbed when a response
    * callback appends or prepends keys.
    */
   public final CopyOnWriteArrayList<String> pollKeys = new CopyOnWriteArrayList<>();
   /**
    * Poll objects by key. It can hold polls whose key is not in pollKeys, because fetchPoll stores
    * entries without adding to the list.
    */
   public final Map<String, Poll> polls = new LinkedHashMap<>();
   /**
    * Turns true after the first successful page, even an empty one. PollUpdater.refresh reads it
    * to choose between a normal page load and checking the first page for new polls.
    */
   public boolean loaded;
   /**
    * Cleared when a page returns fewer than ten polls; only reset() sets it back to true.
    */
   public boolean hasMore = true;
   public final PollActions actions = new PollActions();
   public final PollView query = new PollView();
   public final PollUpdater updater = new PollUpdater();

   public PollStore() {
   }

   public final PollView getQuery() {
      return this.query;
   }

   public final Map<String, Poll> getPolls() {
      return this.polls;
   }

   public final CopyOnWriteArrayList<String> getPollKeys() {
      return this.pollKeys;
   }

   public final boolean isLoaded() {
      return this.loaded;
   }

   public final boolean getHasMore() {
      return this.hasMore;
   }

   public final PollActions getActions() {
      return this.actions;
   }

   public final PollUpdater getUpdater() {
      return this.updater;
   }

   /**
    * Restores the empty starting state. PollActions.loading and PollUpdater.started keep their
    * values.
    */
   public final void reset() {
      this.polls.clear();
      this.pollKeys.clear();
      this.loaded = false;
      this.hasMore = true;
   }

   public final void setLoaded(boolean loaded) {
      this.loaded = loaded;
   }

   public final void setHasMore(boolean hasMore) {
      this.hasMore = hasMore;
   }

   public final class PollActions {
      /**
       * Guards loadPolls so only one page request is in flight; the response callback clears it on
       * success and on failure alike.
       */
      public boolean loading;

      public final boolean isLoading() {
         return this.loading;
      }

      public final void setLoading(boolean loading) {
         this.loading = loading;
      }

      /**
       * Requests the next page of ten polls, starting after the keys already held. For example,
       * with 20 keys held the request is start=20, offset=10. A call made while a request is
       * pending does nothing.
       */
      public final void loadPolls() {
         if (!this.loading) {
            this.loading = true;
            // Captured before the request, so the callback can tell a first-page load (start 0)
            // from a later page.
            final int start = PollStore.this.getPollKeys().size();
            Map params = MapsKt.mapOf(TuplesKt.to("start", start), TuplesKt.to("offset", 10));
            Function1<ApiClient.Response, Unit> callback = response -> {
               if (response.getStatus() == ApiClient.ResultStatus.SUCC) {
                  Poll[] polls = new Gson().fromJson(response.getContent(), Poll[].class);
                  // A short page marks the end. For example, 7 returned polls set hasMore to
                  // false; exactly 10 leave it true, even if the next page turns out empty.
                  if (polls.length < 10) {
                     PollStore.this.setHasMore(false);
                  }

                  for (Poll poll : polls) {
                     // A key already in the list is skipped, not overwritten, so the stored poll
                     // and its counter keep their earlier values.
                     if (!PollStore.this.getPollKeys().contains(poll.getKey())) {
                        PollStore.this.getPollKeys().add(poll.getKey());
                        PollStore.this.getPolls().put(poll.getKey(), poll);
                        ZodiacApp.Companion.getApiClient().getCounters().putCounter(poll.getKey(), poll.getCounter());
                     } else {
                        AppHelper.instance.consume("WARNING!!! duplicated key!!");
                     }
                  }

                  // Only a non-empty first page updates the stored first key, so later pages never
                  // move the marker.
                  if (polls.length != 0 && start == 0) {
                     // Reports where the poll that was first on the last load now stands.
                     if (!Objects.equals(polls[0].getKey(), UserPrefs.INSTANCE.getLastLoadPoll())) {
                        // If the previous first poll is not on this page, the index defaults to
                        // the page length. For example, a page of 10 without it posts
                        // IndexValue(10); finding it at position 3 posts IndexValue(3). The search
                        // starts at 1 because position 0 was already compared.
                        int index = polls.length;

                        for (int i = 1; i < polls.length; ++i) {
                           if (Objects.equals(polls[i].getKey(), UserPrefs.INSTANCE.getLastLoadPoll())) {
                              index = i;
                              break;
                           }
                        }

                        EventBus.getDefault().post(new IndexValue(index));
                     }

                     // Stored even when the first key is unchanged, so the next first-page load
                     // compares against this page.
                     UserPrefs.INSTANCE.setLastLoadPoll(polls[0].getKey());
                  }

                  // Set before the PollList post, so subscribers that read the store see the page
                  // as loaded.
                  PollStore.this.setLoaded(true);
                  EventBus.getDefault().post(new PollList(polls));
               } else {
                  // Subscribers learn of the failure by event. The system error is logged only
                  // when the device reports being online.
                  EventBus.getDefault().post(new PollLoadFailed());
                  if (AppHelper.instance.isOnline()) {
                     AnalyticsLogger.INSTANCE.logSysError("load_poll_list");
                  }
               }

               // Runs after both branches, so a failed request does not block the next loadPolls
               // call.
               PollActions.this.setLoading(false);
               return Unit.INSTANCE;
            };
            ApiClient client = ZodiacApp.Companion.getApiClient();
            String url = "/poll/list";
            client.get(url, params, callback);
         }

      }

      /**
       * Sends a view for the poll and ignores the response.
       */
      public final void viewPoll(String key) {
         ApiClient client = ZodiacApp.Companion.getApiClient();
         String url = "/poll/view_new";
         Map params = MapsKt.mapOf(TuplesKt.to("key", key));
         client.get(url, params, response -> Unit.INSTANCE);
      }

      /**
       * Sends a vote for one option; option and positive travel as strings, and the response is
       * ignored.
       */
      public final void vote(String key, int option, boolean positive) {
         ApiClient client = ZodiacApp.Companion.getApiClient();
         String url = "/poll/vote";
         Map params = MapsKt.mapOf(TuplesKt.to("key", key), TuplesKt.to("option", String.valueOf(option)), TuplesKt.to("positive", String.valueOf(positive)));
         client.get(url, params, response -> Unit.INSTANCE);
      }

      /**
       * Fetches one poll and stores it under the requested key. Its counter is keyed by the key
       * inside the response. Both success and failure callbacks run through the main handler, and
       * the key list is not changed.
       */
      public final void fetchPoll(final String key, final Function1<? super Poll, Unit> success, final Function0<Unit> failure) {
         String url = "/poll/entity";
         Map params = MapsKt.mapOf(TuplesKt.to("key", key));
         Function1<ApiClient.Response, Unit> callback = response -> {
            if (response.getStatus() == ApiClient.ResultStatus.SUCC) {
               Poll poll = new Gson().fromJson(response.getContent(), Poll.class);
               PollStore.this.getPolls().put(key, poll);
               ZodiacApp.Companion.getApiClient().getCounters().putCounter(poll.getKey(), poll.getCounter());
               ZodiacApp.Companion.getMainHandler().post(() -> {
                  success.invoke(poll);
               });
            } else {
               ZodiacApp.Companion.getMainHandler().post(() -> {
                  failure.invoke();
               });
               if (AppHelper.instance.isOnline()) {
                  AnalyticsLogger.INSTANCE.logSysError("load_poll_entity");
               }
            }

            return Unit.INSTANCE;
         };
         ZodiacApp.Companion.getApiClient().get(url, params, callback);
      }

      /**
       * Reports a change from the previous option to the current one, both sent as strings; the
       * response is ignored.
       */
      public final void notifyChange(String key, int previous, int current) {
         ApiClient client = ZodiacApp.Companion.getApiClient();
         String url = "/poll/change";
         Map params = MapsKt.mapOf(TuplesKt.to("key", key), TuplesKt.to("previous", String.valueOf(previous)), TuplesKt.to("current", String.valueOf(current)));
         client.get(url, params, response -> Unit.INSTANCE);
      }
   }

   /**
    * Asks for the polls at once and then every minute, like the message and feedback updaters.
    * Until a page is loaded it loads the first one. After that it asks for the newest page, keeps
    * each poll and its counter, lists the polls not held yet first and posts their number as an
    * IndexValue.
    */
   public final class PollUpdater {
      /**
       * Makes start idempotent: a second call neither refreshes nor schedules another repeating
       * task.
       */
      private boolean started;

      /**
       * Refreshes once at once and then hands refresh to AppHelper.runEveryMinute.
       */
      public final void start() {
         if (this.started) return;
         this.started = true;
         this.refresh();
         AppHelper.instance.runEveryMinute(() -> {
            this.refresh();
            return Unit.INSTANCE;
         });
      }

      /**
       * Before the first page has loaded, it delegates to loadPolls, whose loading flag stops
       * overlapping page requests. This branch itself does not check that flag.
       */
      public final void refresh() {
         if (!PollStore.this.isLoaded()) {
            PollStore.this.actions.loadPolls();
            return;
         }
         // Always asks for the first ten polls. It never changes hasMore or loaded, and a failed
         // response is ignored.
         Map params = MapsKt.mapOf(TuplesKt.to("start", 0), TuplesKt.to("offset", 10));
         ZodiacApp.Companion.getApiClient().get("/poll/list", params, response -> {
            if (response.getStatus() == ApiClient.ResultStatus.SUCC) {
               List<String> fresh = new ArrayList<>();
               // Unlike loadPolls, every returned poll overwrites its stored copy and counter,
               // including polls already listed.
               for (Poll poll : new Gson().fromJson(response.getContent(), Poll[].class)) {
                  if (!PollStore.this.getPollKeys().contains(poll.getKey())) fresh.add(poll.getKey());
                  PollStore.this.getPolls().put(poll.getKey(), poll);
                  ZodiacApp.Companion.getApiClient().getCounters().putCounter(poll.getKey(), poll.getCounter());
               }
               // New keys go to the front in response order. For example, held [c, d] and a
               // response of [a, b, c] give fresh [a, b], keys [a, b, c, d], IndexValue(2) and a
               // stored last poll of a.
               PollStore.this.getPollKeys().addAll(0, fresh);
               if (!fresh.isEmpty()) {
                  EventBus.getDefault().post(new IndexValue(fresh.size()));
                  UserPrefs.INSTANCE.setLastLoadPoll(fresh.get(0));
               }
            }
            return Unit.INSTANCE;
         });
      }
   }

   /**
    * Read-only view of the store. getKeys returns the store's own list, so later loads show
    * through to holders of it.
    */
   public final class PollView {
      public final Poll getPoll(String key) {
         return PollStore.this.getPolls().get(key);
      }

      public final List<String> getKeys() {
         return PollStore.this.getPollKeys();
      }

      public final boolean isLoaded() {
         return PollStore.this.isLoaded();
      }

      public final boolean hasMore() {
         return PollStore.this.getHasMore();
      }
   }
}
