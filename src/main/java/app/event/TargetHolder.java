/*
 * Holds one target string in a final field, which is also exposed by getTarget.
 */
package app.event;

public final class TargetHolder {
  public final String target;

  public TargetHolder(String target) {
    super();
    this.target = target;
  }

  public final String getTarget() {
    return this.target;
  }
}
