package app.ui.events;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Base text change callbacks
 *
 */

public interface TextChangeEvents extends TextWatcher { // TextWatcher 를 확장
    // 어떤 텍스트 변화에 대해 변화를 주기위한 인터페이스
    @Override default void beforeTextChanged(CharSequence text, int start, int count, int after) {}

    @Override default void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {}

    @Override default void afterTextChanged(Editable text) {}

    final class TextChangeEventDefaults {

        /**
         * Empty defaults for onTextChanged and afterTextChanged.
         */
        public static void onTextChanged(TextChangeEvents $this, CharSequence text,
                                         int start, int lengthBefore, int lengthAfter) {
        }

        public static void afterTextChanged(TextChangeEvents $this, Editable text) {
        }
    }

}
