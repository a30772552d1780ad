/*
 * Holds one MainActivity.MainTab value as the selected page, assigned once and exposed through
 * getPage.
 */
package app.event;

import com.mivelor.zodiac.view.activity.MainActivity;

public final class PageSelection {
  public final MainActivity.MainTab page;

  public PageSelection(MainActivity.MainTab page) {
    super();
    this.page = page;
  }

  public final MainActivity.MainTab getPage() {
    return this.page;
  }
}
