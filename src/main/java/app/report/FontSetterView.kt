/*
 * Provides a sliding panel for choosing one of three text sizes, placed as the only child of
 * holder. The constructor hides holder and moves the highlight to the stored size. show() reveals
 * holder, slides the action bar in and fades the mask in, and it attaches the click handlers only
 * when that fade ends. hide() reverses both animations, then detaches the mask and close handlers
 * and hides holder. Every choice goes through applyFontSize, which moves the highlight and, when
 * the size differs from the one in UserPrefs, notifies listener and stores the new size.
 */
package app.report

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.analytics.AppHelper
import app.config.hide
import app.config.setSingleChild
import app.config.show
import app.config.slideIn
import app.config.slideOut
import app.model.TextSize
import app.prefs.UserPrefs
import com.mivelor.zodiac.R

@SuppressLint("ViewConstructor")
class FontSetterView(
    private val holder: ViewGroup,
    private val listener: FontSizeListener
): LinearLayout(holder.context) {

    /**
     * Receives each size change before the new size is written to UserPrefs.
     */
    interface FontSizeListener {
        fun onFontSizeChanged(newFontSize: TextSize)
    }

    private val root: View
    private val mask: View
    private val actionBar: View
    private val closeButton: View

    /**
     * Marker placed at the start, centre or end of its RelativeLayout parent to show the chosen
     * size.
     */
    private val highlight: View

    init {
        root = LayoutInflater.from(context).inflate(R.layout.include_font_setter, this, true)
        mask = findView(R.id.font_setter_mask)
        actionBar = findView(R.id.font_setter_actionbar)
        closeButton = findView(R.id.font_setter_close)
        highlight = findView(R.id.font_setter_highlight)

        val curFontSize = UserPrefs.getFontSize()
        setBackgroundColor(AppHelper.instance.getColor(R.color.transparent))
        // The panel starts hidden, and show() must be called to reveal it.
        holder.hide()
        holder.setSingleChild(this)
        // The stored size equals itself, so this call only positions the highlight and never
        // reaches the listener.
        applyFontSize(UserPrefs.getFontSize())
    }

    /**
     * The return type is inferred from the caller, so a mismatch with the real view class fails
     * with a ClassCastException where the result is used.
     */
    fun <T: View> findView(ref: Int): T {
        return root.findViewById(ref)
    }

    fun hide() {
        actionBar.slideOut()
        mask.animate()
            .alpha(0f)
            .withEndAction {
                // The mask and close handlers stay live until the fade ends, while the size
                // handlers set in show() are left attached.
                mask.setOnClickListener(null)
                closeButton.setOnClickListener(null)
                holder.hide()
            }
            .start()
    }

    fun show() {
        val curFontSize = UserPrefs.getFontSize()
        holder.show()
        actionBar.slideIn()
        // Reset to transparent so the fade always runs from 0 to 1, even if a previous hide() was
        // cut short.
        mask.alpha = 0f
        mask.animate()
            .alpha(1f)
            .withEndAction {
                // These handlers are attached only once the fade-in ends, so on the first show any
                // tap during the animation does nothing. Later calls set the same handlers again
                // and replace the earlier ones.
                mask.setOnClickListener {
                    hide()
                }
                closeButton.setOnClickListener {
                    hide()
                }
                findView<View>(R.id.font_setter_normal_dot).setOnClickListener { applyFontSize(TextSize.NORMAL)  }
                findView<View>(R.id.font_setter_normal_text).setOnClickListener { applyFontSize(TextSize.NORMAL) }
                findView<View>(R.id.font_setter_large_dot).setOnClickListener { applyFontSize(TextSize.LARGE)  }
                findView<View>(R.id.font_setter_large_text).setOnClickListener { applyFontSize(TextSize.LARGE) }
                findView<View>(R.id.font_setter_xlarge_dot).setOnClickListener { applyFontSize(TextSize.XLARGE)  }
                findView<View>(R.id.font_setter_xlarge_text).setOnClickListener { applyFontSize(TextSize.XLARGE) }
                // Steps one size down; NORMAL is the floor, so a tap there does nothing.
                findView<View>(R.id.font_setter_decrease).setOnClickListener {
                    val curFontSize = UserPrefs.getFontSize()
                    when (curFontSize) {
                        TextSize.LARGE -> applyFontSize(TextSize.NORMAL)
                        TextSize.XLARGE -> applyFontSize(TextSize.LARGE)
                        else -> {}
                    }
                }
                // Steps one size up and stops at XLARGE.
                findView<View>(R.id.font_setter_increase).setOnClickListener {
                    val curFontSize = UserPrefs.getFontSize()
                    when (curFontSize) {
                        TextSize.NORMAL -> applyFontSize(TextSize.LARGE)
                        TextSize.LARGE -> applyFontSize(TextSize.XLARGE)
                        else -> {}
                    }
                }
            }
            .start()
    }

    fun applyFontSize(newFontSize: TextSize) {
        val highlightParams = highlight.layoutParams as RelativeLayout.LayoutParams
        // Each branch removes the other two alignment rules so that only the new position's rule
        // remains. Without this, rules from an earlier call would stay on the shared params.
        when (newFontSize) {
            TextSize.NORMAL -> {
                highlightParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
                highlightParams.removeRule(RelativeLayout.CENTER_IN_PARENT)
                highlightParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
            }
            TextSize.LARGE -> {
                highlightParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
                highlightParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
                highlightParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            }
            TextSize.XLARGE -> {
                highlightParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
                highlightParams.removeRule(RelativeLayout.CENTER_IN_PARENT)
                highlightParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            }
            else -> {}
        }
        // Reassigning the params makes the parent lay out the highlight again in its new place.
        highlight.setLayoutParams(highlightParams)

        val curFontSize = UserPrefs.getFontSize()
        // The listener runs before setFontSize, so inside onFontSizeChanged UserPrefs still
        // returns the old size. Choosing the current size again only moves the highlight.
        if (newFontSize != curFontSize) {
            listener.onFontSizeChanged(newFontSize)
            UserPrefs.setFontSize(newFontSize)
        }
    }
}
