/*
 * Wraps a single Poll in a final field, which can be read directly or through getPoll.
 */
package app.event;

import com.mivelor.zodiac.model.poll.Poll;

public final class PollDetail {
  public final Poll poll;

  public PollDetail(Poll poll) {
    super();
    this.poll = poll;
  }

  public final Poll getPoll() {
    return this.poll;
  }
}
