package app.ui.events;

import androidx.viewpager.widget.ViewPager;

/**
 * Page scroll / selection events
 * <br></br>
 * 페이지 스크롤 및 선택 이벤트
 *
 *
 */
public interface PageChangeEvents extends ViewPager.OnPageChangeListener {

    // 선택된 페이지와 스크롤 되고있는 페이지사이 이동을 관리하기 위한 코드
    // 선택된 위치(position)를 표시하거나, 선택된 항목을 변경(текущий position)
    // 관련된 관리를 위한 인터페이스이다.

    @Override default void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override default void onPageSelected(int position) {}

    @Override default void onPageScrollStateChanged(int state) {}

    final class PageChangeEventDefaults {
        /**
         * Empty defaults for scrolled and selected; an implementer passes itself as $this and
         * delegates to ignore either event.
         */
        public static void onPageScrolled(PageChangeEvents $this, int position,
                                          float positionOffset, int positionOffsetPixels) {
        }

        public static void onPageSelected(PageChangeEvents $this, int position) {
        }
    }

}
