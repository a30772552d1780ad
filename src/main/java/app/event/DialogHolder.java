/*
 * Wraps a single ScanMode that is fixed at construction and exposed through getDialog.
 */
package app.event;

import app.palm.ScanMode;

public final class DialogHolder {
  public final ScanMode dialog;

  public DialogHolder(ScanMode dialog) {
    super();
    this.dialog = dialog;
  }

  public final ScanMode getDialog() {
    return this.dialog;
  }
}
