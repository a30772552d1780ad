/*
 * Wraps an array of messages. The getter hands back the same array reference the constructor
 * received, without copying it.
 */
package app.event;

import com.mivelor.zodiac.model.message.Message;

public final class MessageList {
  public final Message[] messages;

  public MessageList(Message[] messages) {
    super();
    this.messages = messages;
  }

  public final Message[] getMessages() {
    return this.messages;
  }
}
