/*
 * Wraps an array of polls. The getter returns the same array reference the constructor received.
 */
package app.event;

import com.mivelor.zodiac.model.poll.Poll;

public final class PollList {
  public final Poll[] polls;

  public PollList(Poll[] polls) {
    super();
    this.polls = polls;
  }

  public final Poll[] getPolls() {
    return this.polls;
  }
}
