/*
 * Immutable wrapper around a single int page number, which has a matching getter.
 */
package app.event;

public final class PageNumberValue {
  public final int pageNumber;

  public PageNumberValue(int pageNumber) {
    super();
    this.pageNumber = pageNumber;
  }

  public final int getPageNumber() {
    return this.pageNumber;
  }
}
