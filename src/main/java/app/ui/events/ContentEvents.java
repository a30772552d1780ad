package app.ui.events;

/**
 * Callbacks for content-specific events
 * 특정 이벤트에 대한 콜백
 *
 *
 */
// 어떤 동작이 끝났을 때, 예외 상황 등에서 동작을 작성하기 위한 인터페이스이기 때문에
// 빈 함수를 상속한 객체에서 구현한다.
public interface ContentEvents {

    /**
     * Occurs when content visibility changes
     * <br></br>
     * 콘텐츠 표시 여부가 변경될때 호출
     */
    default void onVisibilityChanged(boolean isVisible) {}
    // 내용 View 여부에 따라 호출되는 함수

    /**
     * Occurs when content enabled state is changed
     * <br></br>
     * 콘텐츠가 활성화/비활성화 후 상태를 변경시 호출
     */
    void onEnabledChanged(boolean isEnabled);

    /**
     * Occurs when content is changed
     * <br></br>
     * 콘텐츠가 변경될때 호출
     */
    default void onContentChanged(Object content) {}

    /**
     * Occurs when dismiss is called
     * <br></br>
     * 폐기 요청 시 호출
     */
    default void onDismissed() {}

    /**
     * Empty defaults for visibility, content and dismiss events. onEnabledChanged has no default
     * here, so every implementer must supply its own body.
     */
    final class ContentEventDefaults {
        public static void onVisibilityChanged(ContentEvents $this, boolean isVisible) {
        }

        public static void onContentChanged(ContentEvents $this, Object content) {
        }

        public static void onDismissed(ContentEvents $this) {
        }
    }

}
