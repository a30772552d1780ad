/*
 * Wraps an array of trends, which is taken from the loaded argument and returned as the same
 * reference.
 */
package app.event;

import com.mivelor.zodiac.model.trend.Trend;

public final class TrendList {
  public final Trend[] trends;

  public TrendList(Trend[] loaded) {
    super();
    this.trends = loaded;
  }

  public final Trend[] getTrends() {
    return this.trends;
  }
}
