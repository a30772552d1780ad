/*
 * Shows the fortune features as a two-column grid of image cards and opens the matching screen
 * when a card is tapped. ModuleAdapter serves a fixed list of six FortuneType values. Each
 * ModuleViewHolder sizes its card from the screen width and the shared margin, then sets the
 * picture, loading mask, badge and click target. GridSpacingDecoration uses the same margin so the
 * gaps fill exactly the width the cards leave free.
 */
package com.mivelor.zodiac.view.activity.module

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.ViewIds
import app.analytics.AppHelper
import app.analytics.ModuleImages
import app.analytics.RestrictionManager
import app.event.ModuleImagesReadyEvent
import app.model.FortuneType
import app.ui.activity.HeaderActivity
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.view.activity.palm.PalmV2Activity
import com.mivelor.zodiac.view.activity.wish.WishFountainActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.ceil

class FeatureListActivity : HeaderActivity() {

    val adapter = ModuleAdapter()

    /**
     * Spacing in pixels, read from the application's resources when the activity object is built;
     * shared by the card width formula and the decoration.
     */
    val margin = ZodiacApp.instance.resources.getDimension(R.dimen.default_margin).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_feature_list)
        setHeaderTitleRes(R.string.title_feature)

        findViewById<RecyclerView>(ViewIds.feature_list_recycler).adapter = adapter
        findViewById<RecyclerView>(ViewIds.feature_list_recycler).setHasFixedSize(true)
        // Two spans; the width formula in onBindViewHolder and the decoration's row and column
        // math both assume two columns.
        findViewById<RecyclerView>(ViewIds.feature_list_recycler).layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(ViewIds.feature_list_recycler).addItemDecoration(GridSpacingDecoration())
    }

    /**
     * Rebinds every card so a card whose images just became ready hides its mask.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ModuleImagesReadyEvent) {
        adapter.notifyDataSetChanged()
    }

    inner class ModuleAdapter : RecyclerView.Adapter<ModuleViewHolder>() {

        /**
         * List order sets grid position: indexes 0 and 1 form the first row, giving three rows.
         */
        val modules = listOf(
            FortuneType.PALM,
            FortuneType.WISHING,
            FortuneType.TAROT,
            FortuneType.COMPATIBLE,
            FortuneType.COOKIE,
            FortuneType.MAGIC8
        )

        override fun getItemCount(): Int = modules.size

        override fun onBindViewHolder(holder: ModuleViewHolder, position: Int) {
            // Screen width minus three margins (left, middle, right), split over two columns; a
            // 1080 px screen with a 30 px margin gives (1080 - 90) / 2 = 495 px.
            val width = (AppHelper.getScreenWidth() - margin * 3) / 2
            holder.applySize(width)
            holder.bind(modules[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModuleViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_module_card, parent, false)
            return ModuleViewHolder(view)
        }

    }

    inner class ModuleViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val container: View = view.findViewById(R.id.module_card_container)

        val image: ImageView = view.findViewById(R.id.module_card_image)

        val mask: View = view.findViewById(R.id.module_card_mask)

        val vipBadge: View = view.findViewById(R.id.module_card_vip_badge)

        fun bind(module: FortuneType) {
            // The mask covers a card until ModuleImages reports that module ready.
            mask.visibility = if (ModuleImages.INSTANCE.isModuleReady(module)) View.GONE else View.VISIBLE
            // The badge shows at every restriction level except FREE; the WISHING branch below
            // hides it regardless.
            vipBadge.visibility =
                if (RestrictionManager.getInstance().level == RestrictionManager.RestrictionLevel.FREE) View.GONE else View.VISIBLE
            // Each branch picks the card drawable and the activity opened through
            // startActivityThrottled; any other FortuneType throws IllegalStateException.
            when (module) {
                FortuneType.TAROT -> {
                    image.setImageResource(R.drawable.feature_tarot)
                    container.setOnClickListener { startActivityThrottled(TarotActivity::class.java) }
                }
                FortuneType.PALM -> {
                    image.setImageResource(R.drawable.feature_palm)
                    container.setOnClickListener { startActivityThrottled(PalmV2Activity::class.java) }
                }
                FortuneType.COMPATIBLE -> {
                    image.setImageResource(R.drawable.feature_compatible)
                    container.setOnClickListener { startActivityThrottled(CompatibleActivity::class.java) }
                }
                FortuneType.MAGIC8 -> {
                    image.setImageResource(R.drawable.feature_magic)
                    container.setOnClickListener { startActivityThrottled(MagicBallActivity::class.java) }
                }
                FortuneType.COOKIE -> {
                    image.setImageResource(R.drawable.feature_fortune)
                    container.setOnClickListener { startActivityThrottled(FortuneCookieActivity::class.java) }
                }
                FortuneType.WISHING -> {
                    vipBadge.visibility = View.GONE
                    image.setImageResource(R.drawable.feature_wish)
                    container.setOnClickListener { startActivityThrottled(WishFountainActivity::class.java) }
                }

                else -> {
                    error("unknown module")
                }
            }
        }

        fun applySize(width: Int) {
            // Card images keep a 495:660 aspect ratio
            val height = width * 660 / 495
            AppHelper.setSize(container, width, height)
            AppHelper.setSize(image, width, height)
            AppHelper.setSize(mask, width, height)
        }

    }

    inner class GridSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val params = view.layoutParams as RecyclerView.LayoutParams
            val position = params.viewLayoutPosition
            // One-based, two columns: position 3 gives row 2, column 2.
            val row = position / 2 + 1
            val column = position % 2 + 1
            // Outer edges get a full margin and the middle gap gets half from each card, so a row
            // uses three margins, matching the width formula.
            outRect.left = if (column == 1) margin else (margin / 2)
            outRect.top = margin
            outRect.right = if (column == 2) margin else (margin / 2)
            // Only the last row gets bottom spacing: six items give ceil(6 / 2) = 3, so positions
            // 4 and 5.
            outRect.bottom = if (row == ceil(adapter.itemCount.toDouble() / 2).toInt()) margin else 0
        }
    }

}
