/*
 * Holds one MainActivity.MainTab value as its page. The value is fixed at construction and read
 * through getPage.
 */
package app.event;

import com.mivelor.zodiac.view.activity.MainActivity;

public final class PageDetail {
  public final MainActivity.MainTab page;

  public PageDetail(MainActivity.MainTab page) {
    super();
    this.page = page;
  }

  public final MainActivity.MainTab getPage() {
    return this.page;
  }
}
