/*
 * Bundles a target string, a sort order and an array of photos into one object, with a getter for
 * each. All three fields are final, so an instance always refers to the same three values.
 */
package app.event;

import app.model.SortOrder;
import com.mivelor.zodiac.model.trend.Photo;

public final class PhotoSortBundle {
  public final String target;

  public final SortOrder sort;

  public final Photo[] photos;

  /**
   * The loaded argument becomes the photos field; the array is kept by reference, not copied.
   */
  public PhotoSortBundle(String target, SortOrder sort, Photo[] loaded) {
    super();
    this.target = target;
    this.sort = sort;
    this.photos = loaded;
  }

  public final Photo[] getPhotos() {
    return this.photos;
  }

  public final SortOrder getSort() {
    return this.sort;
  }

  public final String getTarget() {
    return this.target;
  }
}
