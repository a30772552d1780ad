/*
 * Wraps a single message in a final field, which can be read directly or through getMessage.
 */
package app.event;

import com.mivelor.zodiac.model.message.Message;

public final class MessageHolder {
  public final Message message;

  public MessageHolder(Message message) {
    super();
    this.message = message;
  }

  public final Message getMessage() {
    return this.message;
  }
}
