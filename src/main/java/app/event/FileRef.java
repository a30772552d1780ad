/*
 * Holds one File reference in a final field, which is also exposed by getFile.
 */
package app.event;

import java.io.File;

public final class FileRef {
  public final File file;

  public FileRef(File file) {
    super();
    this.file = file;
  }

  public final File getFile() {
    return this.file;
  }
}
