package app.ui.events;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Keyboard visibility change observer
 *
 */
public abstract class KeyboardObserver {

    /**
     * Starts false, so a keyboard already open at the first layout pass is reported as a change to
     * true.
     */
    public boolean isKeyboardOpen;
    // 키보드가 활성화 되어있는지 파악하기 위한 변수

    /**
     * Starts observing keyboard visibility of the given view
     */
    public final void observe(final View view) {

        // This runs on every layout pass, but the callback fires only when the open or closed
        // state flips.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public final void onGlobalLayout() {
                // Example: root height 2000 and visible frame bottom 1200 give 800 px hidden.
                // Since 800 > 300 (15% of 2000), the keyboard counts as open.
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                // 상태 View(Notification 영억), 가상 키패드 View 제외한 영역
                View rootView = view.getRootView();
                // 최상위 계층 View
                int screenHeight = rootView.getHeight();
                // 원본 스크린 총 길이
                int keypadHeight = screenHeight - r.bottom;
                // 원본 스크린과 가용 스크린의 차를 계산

                if (keypadHeight > (screenHeight * 0.15)) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // 키보드가 활성화시 스크린 15% 이상을 차지하기 때문
                    // Keyboard is opened
                    if (!KeyboardObserver.this.isKeyboardOpen) {
                        // 키보드가 새로 열린 경우
                        KeyboardObserver.this.isKeyboardOpen = true;
                        onKeyboardVisibilityChanged(true);
                    }
                } else {
                    // Keyboard is closed
                    if (KeyboardObserver.this.isKeyboardOpen) {
                        KeyboardObserver.this.isKeyboardOpen = false;
                        onKeyboardVisibilityChanged(false);
                    }
                }
            }
        });
    }

    /**
     * On keyboard visibility changes
     */
    public abstract void onKeyboardVisibilityChanged(boolean isKeyboardOpen);

}
