/*
 * Shows six fortune modules as image cards in a two-column grid, and tapping a card opens that
 * module's activity. FeatureAdapter fixes the order and size of the cards. ModuleViewHolder sets
 * each card's image, mask, badge and click target, and SpacingDecoration adds the gaps around the
 * cards. Card width is the screen width minus three spacing gaps, split in two, so the adapter and
 * the decoration must use the same spacing. A ModuleImagesReadyEvent rebinds every card, and
 * selecting the trend tab scrolls the grid to the top.
 */
package com.mivelor.zodiac.view.fragment

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AppHelper
import app.analytics.ModuleImages
import app.analytics.RestrictionManager
import app.event.ModuleImagesReadyEvent
import app.event.PageSelection
import app.model.FortuneType
import app.model.FortuneType.COMPATIBLE
import app.model.FortuneType.COOKIE
import app.model.FortuneType.MAGIC8
import app.model.FortuneType.PALM
import app.model.FortuneType.TAROT
import app.model.FortuneType.WISHING
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.view.activity.MainActivity
import com.mivelor.zodiac.view.activity.module.CompatibleActivity
import com.mivelor.zodiac.view.activity.module.FortuneCookieActivity
import com.mivelor.zodiac.view.activity.module.MagicBallActivity
import com.mivelor.zodiac.view.activity.module.TarotActivity
import com.mivelor.zodiac.view.activity.palm.PalmV2Activity
import com.mivelor.zodiac.view.activity.wish.WishFountainActivity
import com.mivelor.zodiac.view.fragment.base.BaseFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FeatureFragment : BaseFragment() {
    private val adapter = FeatureAdapter()
    /**
     * Read once from the app's resources when the fragment is constructed, and truncated to an
     * Int. The same value sets card width and every gap.
     */
    private val spacing: Int = ZodiacApp.instance.resources.getDimension(R.dimen.default_margin).toInt()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: PageSelection) {
        if (action.page == MainActivity.MainTab.TREND) {
            // rootView is null until onCreateView has run, so a tab selection before then does
            // nothing.
            if (rootView != null) {
                val vRecycler = rootView!!.findViewById<RecyclerView>(R.id.feature_recycler)
                vRecycler.scrollToPosition(0)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_feature, container, false)

        val vRecycler = rootView!!.findViewById<RecyclerView>(R.id.feature_recycler)
        vRecycler.adapter = adapter
        vRecycler.setHasFixedSize(true)

        vRecycler.layoutManager = GridLayoutManager(rootView!!.context, 2)
        vRecycler.addItemDecoration(SpacingDecoration())

        return rootView
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(action: ModuleImagesReadyEvent) {
        // Rebinding every card re-checks isModuleReady, which hides the mask of each module whose
        // images are now ready.
        adapter.notifyDataSetChanged()
    }

    inner class ModuleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: View = itemView.findViewById(R.id.module_card_container)
        private val image: ImageView = itemView.findViewById(R.id.module_card_image)
        private val mask: View = itemView.findViewById(R.id.module_card_mask)
        private val vipBadge: View = itemView.findViewById(R.id.module_card_vip_badge)

        fun bind(module: FortuneType) {
            mask.visibility =
                if (ModuleImages.INSTANCE.isModuleReady(module)) View.GONE else View.VISIBLE
            // The badge shows for any restriction level other than FREE, but the WISHING branch
            // below always hides it.
            vipBadge.visibility =
                if (RestrictionManager.instance.level == RestrictionManager.RestrictionLevel.FREE) View.GONE else View.VISIBLE
            // Every module in FeatureAdapter's list has a branch here; any other FortuneType value
            // throws IllegalStateException.
            when (module) {
                TAROT -> {
                    image.setImageResource(R.drawable.feature_tarot)
                    container.setOnClickListener { openActivity(TarotActivity::class.java) }
                }
                PALM -> {
                    image.setImageResource(R.drawable.feature_palm)
                    container.setOnClickListener { openActivity(PalmV2Activity::class.java) }
                }
                COMPATIBLE -> {
                    image.setImageResource(R.drawable.feature_compatible)
                    container.setOnClickListener { openActivity(CompatibleActivity::class.java) }
                }
                MAGIC8 -> {
                    image.setImageResource(R.drawable.feature_magic)
                    container.setOnClickListener { openActivity(MagicBallActivity::class.java) }
                }
                COOKIE -> {
                    image.setImageResource(R.drawable.feature_fortune)
                    container.setOnClickListener { openActivity(FortuneCookieActivity::class.java) }
                }
                WISHING -> {
                    vipBadge.visibility = View.GONE
                    image.setImageResource(R.drawable.feature_wish)
                    container.setOnClickListener { openActivity(WishFountainActivity::class.java) }
                }
                else -> throw IllegalStateException("unknown module")
            }
        }

        /**
         * Keeps a 495:660 aspect ratio, multiplying before dividing so integer math keeps
         * precision. For example, width 495 gives 660 and width 300 gives 400. The container,
         * image and mask all get the same size, so the mask covers the image exactly.
         */
        fun resize(width: Int) {
            val height = width * 660 / 495
            AppHelper.setSize(container, width, height)
            AppHelper.setSize(image, width, height)
            AppHelper.setSize(mask, width, height)
        }
    }

    inner class FeatureAdapter : RecyclerView.Adapter<ModuleViewHolder>() {
        /**
         * Fixed display order, two per row: PALM at position 0 (top left), WISHING at position 1
         * (top right), and so on.
         */
        private val modules = listOf(PALM, WISHING, TAROT, COMPATIBLE, COOKIE, MAGIC8)

        override fun onBindViewHolder(holder: ModuleViewHolder, position: Int) {
            // Each card gets half of the screen width left after three gaps: left edge, middle and
            // right edge. For example, a screen width of 1080 with spacing 30 gives (1080 - 90) /
            // 2 = 495.
            holder.resize((AppHelper.getScreenWidth() - spacing * 3) / 2)
            holder.bind(modules[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModuleViewHolder {
            val holder = LayoutInflater.from(parent.context)
                .inflate(R.layout.holder_module_card, parent, false)
            return ModuleViewHolder(holder)
        }

        override fun getItemCount(): Int {
            return modules.size
        }
    }

    inner class SpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Outer edges get a full spacing and inner edges a half, so the two halves between the
            // columns add up to one spacing. For example, position 3 is row 2, column 2, with left
            // spacing/2 and right spacing.
            val position = (view.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
            val row = position / 2 + 1
            val col = position % 2 + 1
            outRect.left = if (col == 1) spacing else spacing / 2
            outRect.top = spacing
            outRect.right = if (col == 2) spacing else spacing / 2
            // Only the last row gets bottom spacing. With 6 items the last row is ceil(6 / 2) = 3,
            // which holds positions 4 and 5.
            outRect.bottom =
                if (row == Math.ceil(adapter.itemCount.toDouble() / 2)
                        .toInt()
                ) spacing else 0
        }
    }
}
