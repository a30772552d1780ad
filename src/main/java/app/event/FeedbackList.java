/*
 * Wraps an array of feedback items. The getter returns the same array reference it was built with,
 * so changes to its elements show through.
 */
package app.event;

import com.mivelor.zodiac.model.Feedback;

public final class FeedbackList {
  public final Feedback[] feedbacks;

  public FeedbackList(Feedback[] feedbacks) {
    super();
    this.feedbacks = feedbacks;
  }

  public final Feedback[] getFeedbacks() {
    return this.feedbacks;
  }
}
