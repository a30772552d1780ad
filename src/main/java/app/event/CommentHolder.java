/*
 * Wraps a single comment, which is set once in the constructor and read through a getter.
 */
package app.event;

import com.mivelor.zodiac.model.Comment;

public final class CommentHolder {
  public final Comment comment;

  public CommentHolder(Comment comment) {
    super();
    this.comment = comment;
  }

  public final Comment getComment() {
    return this.comment;
  }
}
