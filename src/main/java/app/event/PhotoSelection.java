/*
 * Wraps a single Photo that is fixed at construction and returned unchanged by getPhoto.
 */
package app.event;

import com.mivelor.zodiac.model.trend.Photo;

public final class PhotoSelection {
  public final Photo photo;

  public PhotoSelection(Photo photo) {
    super();
    this.photo = photo;
  }

  public final Photo getPhoto() {
    return this.photo;
  }
}
