/*
 * Wraps a java.io.File reference that is fixed at construction and has a matching getter.
 */
package app.event;

import java.io.File;

public final class FileHolder {
  public final File file;

  public FileHolder(File file) {
    super();
    this.file = file;
  }

  public final File getFile() {
    return this.file;
  }
}
