/*
 * Holds one ScanMode in a final field named dialog, which is set once in the constructor.
 */
package app.event;

import app.palm.ScanMode;

public final class DialogDetail {
  public final ScanMode dialog;

  public DialogDetail(ScanMode dialog) {
    super();
    this.dialog = dialog;
  }

  public final ScanMode getDialog() {
    return this.dialog;
  }
}
