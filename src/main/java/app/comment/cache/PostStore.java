/*
 * Caches posts in memory and keeps a separate ordered key list and loading, has-more and loaded
 * flags for each placement type. getPostType picks the type for each call from an AppHelper check,
 * and both PostQuery reads and PostLoader loads go through it. PostLoader.loadList pages a type's
 * endpoint, stores new posts with their titles chosen by applyTitle, saves them to ArticleCache,
 * registers counters and announces results on the event bus. fetchPost and fetchGallery load
 * single items and hand results to the main handler. PostActions sends requests whose responses
 * are ignored, and the static Companion builds share URLs and counts images.
 */
package app.comment.cache;

import android.content.Context;

import app.analytics.AnalyticsLogger;
import app.analytics.ApiClient;
import app.analytics.AppHelper;
import app.config.AppConfig;
import app.dao.ArticleCache;
import app.event.CountValue;
import app.event.KeyHolder;
import app.event.PositionMarker;
import app.event.PostList;
import app.model.PlacementType;
import app.prefs.UserPrefs;
import app.profile.UserProfile;

import com.google.gson.Gson;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.model.article.Paragraph;
import com.mivelor.zodiac.model.article.Post;

import kotlin.collections.CollectionsKt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.NoWhenBranchMatchedException;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public final class PostStore {
   public final Map<String, Post> posts = new LinkedHashMap<>();
   /**
    * The per-type maps start empty. A missing entry counts as not loading, has more, not loaded
    * and no keys, as PostQuery and isLoading read them.
    */
   public final Map<PlacementType, Boolean> loadingByType = new LinkedHashMap<>();
   public final Map<PlacementType, Boolean> hasMoreByType = new LinkedHashMap<>();
   public final PostStore.PostLoader loader = new PostStore.PostLoader();
   public int page;
   public final PostStore.PostQuery query = new PostStore.PostQuery();
   /**
    * Lists are created lazily by loadList. posts is shared across all types, so a post listed
    * under two types has a single entry.
    */
   public final Map<PlacementType, CopyOnWriteArrayList<String>> keysByType = new LinkedHashMap<>();
   public final Map<PlacementType, Boolean> loaded = new LinkedHashMap<>();
   /**
    * Single static instance through which callers reach getShareUrl and countImages.
    */
   public static final PostStore.Companion helper = new PostStore.Companion();

   public final PostStore.PostQuery getQuery() {
      return this.query;
   }

   /**
    * Evaluated on every call, so the answer can change between two reads. loadList captures it
    * once for that reason.
    */
   public final PlacementType getPostType() {
      return AppHelper.instance.canShowStartupDialog() ? PlacementType.CROSS_POST : PlacementType.PRIMARY;
   }

   /**
    * Mutates the given post and returns the same instance. When the post preview applies, group
    * parity picks preview title 1 or 2, matching the preview endpoint chosen in preview.
    */
   public final Post applyTitle(Post post) {
      if (UserProfile.INSTANCE.usesPostPreview()) {
         if (UserProfile.INSTANCE.isOddUserGroup()) {
            post.setTitle(post.getPreview_title_1());
         } else {
            post.setTitle(post.getPreview_title_2());
         }
      } else {
         post.setTitle(post.getPrimary_title());
      }

      return post;
   }

   public final Map<String, Post> getPosts() {
      return this.posts;
   }

   public final Map<PlacementType, Boolean> getLoadingByType() {
      return this.loadingByType;
   }

   public final Map<PlacementType, Boolean> getHasMoreByType() {
      return this.hasMoreByType;
   }

   public final PostStore.PostLoader getLoader() {
      return this.loader;
   }

   public final int getPage() {
      return this.page;
   }

   public final Map<PlacementType, CopyOnWriteArrayList<String>> getKeysByType() {
      return this.keysByType;
   }

   public final Map<PlacementType, Boolean> getLoaded() {
      return this.loaded;
   }

   /**
    * Drops all per-type state and cached posts; page keeps its value.
    */
   public final void clear() {
      this.loaded.clear();
      this.keysByType.clear();
      this.posts.clear();
      this.loadingByType.clear();
      this.hasMoreByType.clear();
   }

   public final void setPage(int page) {
      this.page = page;
   }

   // Rethrows a checked exception unchanged from code that cannot declare it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   public static final class Companion {
      /**
       * Uses the last underscore-separated part of the key. For example, key a_b_42 gives
       * contentUrl + /post/42?app= + package name; a key without an underscore is used whole.
       */
      public final String getShareUrl(Post post) {
         Context applicationContext = ZodiacApp.Companion.getInstance().getApplicationContext();
         String packageName = applicationContext.getPackageName();
         return AppConfig.INSTANCE.getContentUrl() + "/post/"
               + CollectionsKt.last(StringsKt.split(post.getKey(), new String[]{"_"}, false, 0)) + "?app="
               + packageName;
      }

      /**
       * The count starts at one and adds one for each paragraph with a non-null image. For
       * example, three paragraphs with two images give 3, and an empty list gives 1.
       */
      public final int countImages(List<Paragraph> paragraphs) {
         int count = 1;
         Iterator iterator = paragraphs.iterator();

         while(iterator.hasNext()) {
            Paragraph paragraph = (Paragraph)iterator.next();
            if (paragraph.getImage() != null) {
               ++count;
            }
         }

         return count;
      }

      public Companion() {
      }
   }

   public final class PostQuery {
      public final Post getPost(String key) {
         return PostStore.this.getPosts().get(key);
      }

      public final List<String> getKeys() {
         // A type with no list yet yields an empty list. Otherwise the live store list is
         // returned, not a copy.
         List<String> keys = PostStore.this.getKeysByType().get(PostStore.this.getPostType());
         if (keys == null) {
            keys = CollectionsKt.emptyList();
         }

         return keys;
      }

      public final boolean isLoaded() {
         Boolean loaded = PostStore.this.getLoaded().get(PostStore.this.getPostType());
         return loaded != null ? loaded : false;
      }

      public final boolean hasMore() {
         Boolean hasMore = PostStore.this.getHasMoreByType().get(PostStore.this.getPostType());
         // Defaults to true, so a type that has never loaded still reports more to fetch.
         return hasMore != null ? hasMore : true;
      }
   }

   public final class PostLoader {
      public final PostStore.PostLoader.PostActions actions = new PostStore.PostLoader.PostActions();

      /**
       * Default-argument bridge: when bit 1 of mask is set, the offset becomes 10 whatever was
       * passed.
       */
      public static void loadList$default(PostStore.PostLoader loader, int offset, int mask, Object marker) {
         if ((mask & 1) != 0) {
            offset = 10;
         }

         loader.loadList(offset);
      }

      public final PostStore.PostLoader.PostActions getActions() {
         return this.actions;
      }

      /**
       * Reports the flag for the current type only. loadList does not read it, so callers must
       * check it before loading.
       */
      public final boolean isLoading() {
         Boolean currentLoading = PostStore.this.getLoadingByType().get(PostStore.this.getPostType());
         return currentLoading != null ? currentLoading : false;
      }

      /**
       * Requests the next page of the current type, using offset as the page size. The type is
       * captured up front so the callback writes to the same type even if getPostType changes
       * meanwhile.
       */
      public final void loadList(int offset) {
         final PlacementType type = PostStore.this.getPostType();
         PostStore.this.getLoadingByType().put(type, true);
         if (PostStore.this.getKeysByType().get(type) == null) {
            PostStore.this.getKeysByType().put(type, new CopyOnWriteArrayList<>());
         }

         // The number of keys already held becomes the server start position. For example, 30 held
         // keys give start=30.
         final int start = PostStore.this.getKeysByType().get(type).size();
         // The preview flag is sent as true only for PRIMARY and only when the post preview
         // applies.
         boolean preview = type == PlacementType.PRIMARY && UserProfile.INSTANCE.usesPostPreview();
         Map params = MapsKt.mapOf(TuplesKt.to("start", start), TuplesKt.to("offset", offset), TuplesKt.to("preview", preview));
         String url;
         switch(type) {
         case PRIMARY:
            url = "/post/primary";
            break;
         case CROSS_POST:
            url = "/post/cross/post";
            break;
         case CROSS_HOROSCOPE:
            url = "/post/cross/horoscope";
            break;
         case RESERVE:
            url = "/post/reserve";
            break;
         default:
            // Any placement value not listed above fails here before a request is sent.
            throw new NoWhenBranchMatchedException();
         }

         ZodiacApp.Companion.getApiClient().get(url, params, (Function1<ApiClient.Response, Unit>) response -> {
            if (response.getStatus() == ApiClient.ResultStatus.SUCC) {
               Post[] posts = new Gson().fromJson(response.getContent(), Post[].class);
               // The threshold is fixed at ten whatever offset was asked for. For example, offset
               // 20 with 15 returned posts leaves hasMore unchanged.
               if (posts.length < 10) {
                  PostStore.this.getHasMoreByType().put(type, false);
               }

               // Only a first PRIMARY page updates the stored last-load markers; later pages and
               // other types skip this.
               if (type == PlacementType.PRIMARY && start == 0) {
                  try {
                     if (UserProfile.INSTANCE.usesPostPreview()) {
                        // Counts the posts that were not in the last loaded first page.
                        Set<String> keys = new LinkedHashSet<>();
                        // Example: a stored set {a, b, c} and a page [d, a, e] give newCount 2 and
                        // CountValue(2), and the set becomes {d, a, e}. An empty page posts
                        // nothing and stores an empty set.
                        Set<String> lastLoadPosts = UserPrefs.INSTANCE.getLastLoadPosts();
                        int newCount = 0;

                        for (Post post : posts) {
                           if (!lastLoadPosts.contains(post.getKey())) {
                              ++newCount;
                           }

                           keys.add(post.getKey());
                        }

                        if (newCount > 0) {
                           EventBus.getDefault().post(new CountValue(newCount));
                        }

                        UserPrefs.INSTANCE.setLastLoadPosts(keys);
                     } else {
                        // Reports where the post that was first on the last load now stands.
                        if (!Objects.equals(posts[0].getKey(), UserPrefs.INSTANCE.getLastLoadPost())) {
                           // Same scheme as the poll list: the default is the page length, and the
                           // search starts at 1. On an empty page, posts[0] throws and the catch
                           // below handles it.
                           int index = posts.length;

                           for (int i = 1; i < posts.length; ++i) {
                              if (Objects.equals(posts[i].getKey(), UserPrefs.INSTANCE.getLastLoadPost())) {
                                 index = i;
                                 break;
                              }
                           }

                           EventBus.getDefault().post(new CountValue(index));
                        }

                        UserPrefs.INSTANCE.setLastLoadPost(posts[0].getKey());
                     }
                  } catch (Exception e) {
                     AnalyticsLogger.INSTANCE.logThrowable(e);
                  }
               }

               for (Post post : posts) {
                  // Duplicates are checked only against this type's list. A repeated key is
                  // skipped, so the cached post keeps its earlier title and counter.
                  if (!PostStore.this.getKeysByType().get(type).contains(post.getKey())) {
                     ArticleCache.instance.savePost(post);
                     PostStore.this.getKeysByType().get(type).add(post.getKey());
                     Map<String, Post> postMap = PostStore.this.getPosts();
                     String key = post.getKey();
                     // applyTitle mutates the same instance that goes into the map, so the stored
                     // post carries the chosen title.
                     PostStore.this.applyTitle(post);
                     postMap.put(key, post);
                     ZodiacApp.Companion.getApiClient().getCounters().putCounter(post.getKey(), post.getCounter());
                  } else {
                     AppHelper.instance.ignore("WARNING!!! duplicated key!!");
                  }
               }

               // Marked loaded even for an empty page, before PostList goes out with the raw page
               // array.
               PostStore.this.getLoaded().put(type, true);
               EventBus.getDefault().post(new PostList(type, posts));
            } else {
               // A failure is announced with a PositionMarker for the type, and the system error
               // is logged only when online.
               EventBus.getDefault().post(new PositionMarker(type));
               if (AppHelper.instance.isOnline()) {
                  AnalyticsLogger.INSTANCE.logSysError("load_article_list");
               }
            }

            // Cleared after both branches, so a failed load leaves the type ready for another
            // attempt.
            PostStore.this.getLoadingByType().put(type, false);
            return Unit.INSTANCE;
         });
      }

      /**
       * The key goes in the path. The post is stored under the requested key, titled, counted,
       * announced with a KeyHolder and saved to ArticleCache; success and failure both reach the
       * caller through the main handler.
       */
      public final void fetchPost(final String key, final Function1<? super Post, Unit> success, final Function0<Unit> failure) {
         ApiClient client = ZodiacApp.Companion.getApiClient();
         String url = "/post/entity/" + key;
         Function1<ApiClient.Response, Unit> callback = response -> {
            if (response.getStatus() == ApiClient.ResultStatus.SUCC) {
               String content = response.getContent();
               final Post post = new Gson().fromJson(content, Post.class);
               PostStore.this.getPosts().put(key, post);
               PostStore store = PostStore.this;
               store.applyTitle(post);
               ZodiacApp.Companion.getApiClient().getCounters().putCounter(post.getKey(), post.getCounter());
               EventBus.getDefault().post(new KeyHolder(post.getKey()));
               ArticleCache.instance.savePost(post);
               ZodiacApp.Companion.getMainHandler().post(() -> {
                  success.invoke(post);
               });
            } else {
               ZodiacApp.Companion.getMainHandler().post(() -> {
                  failure.invoke();
               });
               if (AppHelper.instance.isOnline()) {
                  AnalyticsLogger.INSTANCE.logSysError("load_article_entity");
               }
            }

            return Unit.INSTANCE;
         };
         client.get(url, MapsKt.emptyMap(), callback);
      }

      /**
       * Reports whether the gallery call succeeded and a count, always on the main handler. A
       * failed response reports (false, 0).
       */
      public final void fetchGallery(String key, final Function2<? super Boolean, ? super Integer, Unit> callback) {
         ApiClient client = ZodiacApp.Companion.getApiClient();
         String url = "/post/gallery/" + key;
         Function1<ApiClient.Response, Unit> galleryCallback = response -> {
            if (response.getStatus() == ApiClient.ResultStatus.SUCC) {
               JSONObject obj;
               try {
                  obj = new JSONObject(response.getContent());
               } catch (JSONException e) {
                  // Malformed JSON escapes the callback as the original JSONException, unwrapped,
                  // so no result reaches the caller.
                  throw PostStore.rethrow(e);
               }
               int count = 0;
               boolean result = false;

               try {
                  // A missing or non-numeric count leaves 0, and a missing result leaves false,
                  // instead of failing.
                  count = obj.getInt("count");
               } catch (Exception ignored) {
               }

               try {
                  result = obj.getBoolean("result");
               } catch (Exception ignored) {
               }

               // Final copies that the main-handler lambda can capture.
               final boolean galleryResult = result;
               final int galleryCount = count;
               ZodiacApp.Companion.getMainHandler().post(() -> {
                  callback.invoke(galleryResult, galleryCount);
               });
            } else {
               ZodiacApp.Companion.getMainHandler().post(() -> {
                  callback.invoke(Boolean.FALSE, 0);
               });
            }

            return Unit.INSTANCE;
         };
         client.get(url, MapsKt.emptyMap(), galleryCallback);
      }

      public final class PostActions {
         /**
          * Marks the post done; the response is ignored.
          */
         public final void markDone(String key) {
            ZodiacApp.Companion.getApiClient().get("/post/done/" + key, MapsKt.emptyMap(), response -> Unit.INSTANCE);
         }

         /**
          * Records a share of the post; the response is ignored.
          */
         public final void share(String key) {
            ZodiacApp.Companion.getApiClient().get("/post/share/" + key, MapsKt.emptyMap(), response -> Unit.INSTANCE);
         }

         /**
          * When the post preview applies, the preview endpoint uses the same group parity as
          * applyTitle. Otherwise the post counts as a plain view.
          */
         public final void preview(String key) {
            if (UserProfile.INSTANCE.usesPostPreview()) {
               ApiClient client = ZodiacApp.Companion.getApiClient();
               String url;
               if (UserProfile.INSTANCE.isOddUserGroup()) {
                  url = "/post/preview/1";
               } else {
                  url = "/post/preview/2";
               }

               Map params = MapsKt.mapOf(TuplesKt.to("key", key));
               client.get(url, params, response -> Unit.INSTANCE);
            } else {
               // The key goes in the path here, while the preview endpoints take it as a
               // parameter.
               ZodiacApp.Companion.getApiClient().get("/post/view/" + key, MapsKt.emptyMap(), response -> Unit.INSTANCE);
            }

         }
      }
   }
}
