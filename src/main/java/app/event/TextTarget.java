/*
 * Immutable wrapper around a single target string, which has a matching getter.
 */
package app.event;

public final class TextTarget {
  public final String target;

  public TextTarget(String target) {
    super();
    this.target = target;
  }

  public final String getTarget() {
    return this.target;
  }
}
