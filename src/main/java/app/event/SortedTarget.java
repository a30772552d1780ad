/*
 * Pairs a target string with a sort order. Both fields are final, so an instance never changes
 * which values it refers to, and each has its own getter.
 */
package app.event;

import app.model.SortOrder;

public final class SortedTarget {
  public final String target;

  public final SortOrder sort;

  public SortedTarget(String target, SortOrder sort) {
    super();
    this.target = target;
    this.sort = sort;
  }

  public final SortOrder getSort() {
    return this.sort;
  }

  public final String getTarget() {
    return this.target;
  }
}
