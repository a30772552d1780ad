/*
 * Holds one Photo reference that is assigned in the constructor and never reassigned.
 */
package app.event;

import com.mivelor.zodiac.model.trend.Photo;

public final class PhotoItem {
  public final Photo photo;

  public PhotoItem(Photo photo) {
    super();
    this.photo = photo;
  }

  public final Photo getPhoto() {
    return this.photo;
  }
}
