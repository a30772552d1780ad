/*
 * Wraps one ApiClient.ResultStatus value, which is assigned once in the constructor and exposed by
 * getStatus.
 */
package app.event;

import app.analytics.ApiClient.ResultStatus;

public final class StatusHolder {
  public final ResultStatus status;

  public StatusHolder(ResultStatus status) {
    super();
    this.status = status;
  }

  public final ResultStatus getStatus() {
    return this.status;
  }
}
