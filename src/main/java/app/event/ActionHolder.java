/*
 * Wraps one action kind that is fixed at construction. The nested enum defines the two kinds,
 * showing a menu and changing size.
 */
package app.event;

public final class ActionHolder {
  public final ActionKind action;

  public ActionHolder(ActionKind action) {
    super();
    this.action = action;
  }

  public final ActionKind getAction() {
    return this.action;
  }

  /*
   * Enum class for action types.
   */
  public static enum ActionKind {
    SHOW_MENU,
    CHANGE_SIZE;
  }
}
