/*
 * Wraps a single feedback object in a final field, which can be read directly or through
 * getFeedback.
 */
package app.event;

import com.mivelor.zodiac.model.Feedback;

public final class FeedbackHolder {
  public final Feedback feedback;

  public FeedbackHolder(Feedback feedback) {
    super();
    this.feedback = feedback;
  }

  public final Feedback getFeedback() {
    return this.feedback;
  }
}
