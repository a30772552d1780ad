/*
 * Pairs a target string with an array of comments. Both are fixed at construction, and the getter
 * returns the array reference it was given rather than a copy.
 */
package app.event;

import com.mivelor.zodiac.model.Comment;

public final class CommentGroup {
  public final String target;

  public final Comment[] comments;

  public CommentGroup(String target, Comment[] comments) {
    super();
    this.target = target;
    this.comments = comments;
  }

  public final Comment[] getComments() {
    return this.comments;
  }

  public final String getTarget() {
    return this.target;
  }
}
