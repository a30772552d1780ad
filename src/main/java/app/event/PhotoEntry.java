/*
 * Wraps a single Photo in a final field, which can be read directly or through getPhoto.
 */
package app.event;

import com.mivelor.zodiac.model.trend.Photo;

public final class PhotoEntry {
  public final Photo photo;

  public PhotoEntry(Photo photo) {
    super();
    this.photo = photo;
  }

  public final Photo getPhoto() {
    return this.photo;
  }
}
