/*
 * Holds the state the palm screens pass along the navigation graph: chosen hand, snapshot size and
 * three line patterns. onViewCreated reads these back from the arguments, using defaults when a
 * value is missing or has the wrong type, and only then calls the subclass's initRootView.
 * navigateTo writes them into a new bundle for the next destination. The patterns are taken from
 * the patterns map there, not from the three pattern fields.
 */
package com.mivelor.zodiac.view.activity.palm.fragment

import android.os.Bundle
import android.util.Size
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import app.event.PalmHolder
import app.analytics.AnalyticsLogger
import app.palm.LineType
import app.palm.Hand
import app.palm.PalmType
import org.greenrobot.eventbus.EventBus

abstract class PalmBaseFragment : Fragment() {

    protected abstract fun initRootView(root: View)

    /**
     * Drops the views a screen has looked up and kept; a screen that keeps none has nothing to do.
     */
    open fun clearCache() {}

    /**
     * Every assignment, including the one in onViewCreated, posts the hand as a sticky PalmHolder,
     * so subscribers see the latest value.
     */
    var palmType: Hand = Hand.DOMINANT
        set(value) {
            field = value
            EventBus.getDefault().postSticky(PalmHolder(value))
        }

    /**
     * Stays 0 by 0 until arguments or a subclass set it.
     */
    var snapshotSize = Size(0, 0)

    var heartPattern: LineType? = null
    var headPattern: LineType? = null
    var lifePattern: LineType? = null

    /**
     * navigateTo reads the HEART, HEAD and LIFE keys from here, so an absent key is passed on as
     * null.
     */
    val patterns: MutableMap<PalmType, LineType> = LinkedHashMap()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.apply {
            // A missing entry makes getSerializable return null, and casting null to a non-null
            // type throws, so absent values also land in the catch and take the default; a missing
            // int simply reads as 0.
            palmType = try {
                getSerializable("palm_args_palm_type") as Hand
            } catch (e: Exception) {
                Hand.DOMINANT
            }
            snapshotSize = Size(
                try { getInt("palm_args_snapshot_width") } catch (e: Exception) { 0 },
                try { getInt("palm_args_snapshot_height") } catch (e: Exception) { 0 })
            heartPattern = try {
                getSerializable("palm_args_HEART_pattern") as LineType
            } catch (e: Exception) {
                null
            }
            headPattern = try {
                getSerializable("palm_args_head_pattern") as LineType
            } catch (e: Exception) {
                null
            }
            lifePattern = try {
                getSerializable("palm_args_life_pattern") as LineType
            } catch (e: Exception) {
                null
            }
        } ?: run {
            palmType = Hand.DOMINANT
            snapshotSize = Size(0, 0)
            heartPattern = null
            headPattern = null
            lifePattern = null
        }
        // Runs last, so subclasses see the restored palmType and snapshotSize.
        initRootView(view)
    }

    fun navigateTo(actionId: Int) {
        val args = Bundle().apply {
            putSerializable("palm_args_palm_type", palmType)
            putInt("palm_args_snapshot_width", snapshotSize.width)
            putInt("palm_args_snapshot_height", snapshotSize.height)
            putSerializable("palm_args_HEART_pattern", patterns[PalmType.HEART])
            putSerializable("palm_args_head_pattern", patterns[PalmType.HEAD])
            putSerializable("palm_args_life_pattern", patterns[PalmType.LIFE])
        }
        // Skipped while the fragment is detached, and navigation failures are logged rather than
        // thrown, so a late callback does not throw from here.
        if (isAdded) {
            try {
                Navigation.findNavController(requireActivity(), R.id.palm_fragment_container).apply {
                    navigate(actionId, args)
                }
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
            }
        }
    }

    /**
     * Always logs the error; the toast uses the application context and appears only while the
     * fragment is attached.
     */
    fun showError(e: Throwable) {
        AnalyticsLogger.logThrowable(e)
        ZodiacApp.instance.applicationContext.apply {
            if (isAdded) {
                Toast.makeText(this, getString(R.string.toast_camera_error), Toast.LENGTH_LONG).show()
            }
        }
    }
}
