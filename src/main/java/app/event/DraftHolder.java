/*
 * Holds one PhotoDraft reference that is assigned in the constructor and never reassigned
 * afterwards.
 */
package app.event;

import com.mivelor.zodiac.dao.model.PhotoDraft;

public final class DraftHolder {
  public final PhotoDraft draft;

  public DraftHolder(PhotoDraft draft) {
    super();
    this.draft = draft;
  }

  public final PhotoDraft getDraft() {
    return this.draft;
  }
}
