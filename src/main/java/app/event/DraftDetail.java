/*
 * Wraps a single PhotoDraft in a final field, which can be read directly or through its getter.
 */
package app.event;

import com.mivelor.zodiac.dao.model.PhotoDraft;

public final class DraftDetail {
  public final PhotoDraft draft;

  public DraftDetail(PhotoDraft draft) {
    super();
    this.draft = draft;
  }

  public final PhotoDraft getDraft() {
    return this.draft;
  }
}
