/*
 * Publishes content to Firebase App Indexing. shareArticle and shareHoroscope build a title, URL,
 * optional image and description, and createShareLink turns them into an Indexable and submits it.
 * Once the update succeeds, ShareSuccessListener records a view action for the same title and URL.
 * Exceptions thrown while building or submitting are logged, not rethrown.
 */
package app.notify;

import android.content.Context;

import app.config.AppConfig;
import app.analytics.AnalyticsLogger;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.model.article.Post;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class ShareLinks {

  public static final ShareLinks instance = new ShareLinks();

  public final void shareArticle(Post article) {
    // The post URL keeps only the key's text after its last underscore, e.g. key "cat_12" gives
    // ".../post/12"; a key with no underscore is used whole.
    createShareLink(
        article.getTitle(),
        AppConfig.INSTANCE.getContentUrl() + "/post/" + CollectionsKt.last(StringsKt.split(article.getKey(), new String[] {"_"}, false, 0)),
        AppConfig.INSTANCE.getImageUrl() + article.getBanner(),
        article.getSubtitle()
    );
  }

  public final void shareHoroscope() {
    // The horoscope share has no image or subtitle; passing null makes createShareLink skip those
    // builder fields.
    createShareLink("Your Horoscope for This Week", AppConfig.INSTANCE.getContentUrl() + "/horoscope/week", null, null);
  }

  public final void createShareLink(String title, String url, String image, String subtitle) {
    Context context = ZodiacApp.Companion.getInstance().getApplicationContext();
    String packageName = context.getPackageName();
    try {
      Indexable.Builder builder = new Indexable.Builder();
      builder.setName(title);
      // The indexed URL carries the source and package query parameters, while the listener
      // receives the url without them.
      builder.setUrl(url + "?source=index&app=" + packageName);
      if (image != null) builder.setImage(image);
      if (subtitle != null) builder.setDescription(subtitle);
      // The update runs asynchronously; the catch covers only exceptions thrown while building or
      // submitting, since just a success listener is attached to the task.
      Task<Void> shortLinkTask = FirebaseAppIndex.getInstance().update(builder.build());
      // Record a view action once the page has been indexed
      shortLinkTask.addOnSuccessListener(new ShareSuccessListener<>(title, url));
    } catch (Exception e) {
      AnalyticsLogger.INSTANCE.logThrowable(e);
    }
  }

  /**
   * One instance per share, carrying the title and url so the recorded action refers to the
   * indexed page.
   */
  public static final class ShareSuccessListener<TResult> implements OnSuccessListener<Void> {

    public final String title;
    public final String url;

    @Override
    public final void onSuccess(Void it) {
      FirebaseUserActions logger = FirebaseUserActions.getInstance();
      Action.Builder event = new Action.Builder("ViewAction");
      event.setObject(title, url);
      // end() records the ViewAction as completed for this object.
      logger.end(event.build());
    }

    public ShareSuccessListener(String title, String url) {
      this.title = title;
      this.url = url;
    }
  }
}
