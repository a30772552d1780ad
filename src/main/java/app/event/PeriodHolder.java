/*
 * Holds one period string that is fixed at construction and exposed by getPeriod.
 */
package app.event;

public final class PeriodHolder {
  public final String period;

  public PeriodHolder(String period) {
    super();
    this.period = period;
  }

  public final String getPeriod() {
    return this.period;
  }
}
