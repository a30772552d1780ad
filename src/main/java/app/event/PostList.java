/*
 * Wraps an array of posts that is returned as the same reference through getPosts. The constructor
 * also takes a placement type as its first argument.
 */
package app.event;

import app.model.PlacementType;
import com.mivelor.zodiac.model.article.Post;

public final class PostList {
  public final Post[] posts;

  public PostList(PlacementType position, Post[] posts) {
    super();
    this.posts = posts;
  }

  public final Post[] getPosts() {
    return this.posts;
  }
}
