/*
 * Lists the user's own or liked trend photos in a two-column staggered grid, chosen by the
 * TrendSource passed in the "page_key" argument, and keeps that list in step with bus events.
 * onCreateView stores root, reads page and attaches the adapter, and then loadPhotos fills the
 * adapter from PhotoCache or shows the empty or error state. The event handlers add, remove or
 * rebind rows in PhotoListAdapter by photo key and switch to the empty state when no rows are
 * left. Insertions and removals trigger a short slide-in that scrolls back to the top. root and
 * page are shared by all these paths and are null until onCreateView runs.
 */
package com.mivelor.zodiac.view.activity.trend.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.dao.PhotoCache
import app.event.KeyEntry
import app.event.PageDetail
import app.event.PhotoEntry
import app.event.PhotoItem
import app.event.PhotoSelection
import app.ui.activity.BaseActivity
import app.config.toast
import app.trend.util.draft.TrendSource
import app.report.GridSpacingDecoration
import app.ads.mapping.PhotoViewHolder
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import com.mivelor.zodiac.R
import com.mivelor.zodiac.model.trend.Photo
import com.mivelor.zodiac.view.activity.MainActivity
import com.mivelor.zodiac.view.activity.trend.PhotoActivity
import com.mivelor.zodiac.view.fragment.base.BaseFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyPhotoFragment : BaseFragment() {

    /**
     * Built together with the fragment rather than the view, so its list is kept across view
     * recreation.
     */
    val adapter = PhotoListAdapter()

    /**
     * A 5 dp gap converted to pixels for the grid decoration.
     */
    private val itemSpacing = AppHelper.instance.dpToPx(5f)

    private val photoStore = PhotoCache

    /**
     * Stays null if the argument is missing or is not a TrendSource, and then loadPhotos shows the
     * load error.
     */
    var page: TrendSource? = null

    /**
     * Null before onCreateView; showEmptyState and loadPhotos do nothing while it is null.
     */
    private var root: View? = null

    private fun showEmptyState() {
        root?.let {
            hideView(it.findViewById<View>(R.id.my_photos_recycler))
            showView(it.findViewById<View>(R.id.my_photos_empty_layout))
            // OWNED gets the posts image and texts; any other page, including null, gets the likes
            // versions.
            it.findViewById<ImageView>(R.id.my_photos_empty_image).setImageResource(if (page == TrendSource.OWNED) R.drawable.my_photos_empty_posts else R.drawable.my_photos_empty_likes)
            it.findViewById<TextView>(R.id.my_photos_empty_text).setText(if (page == TrendSource.OWNED) R.string.my_photos_empty_posts else R.string.my_photos_empty_likes)
            it.findViewById<TextView>(R.id.my_photos_empty_button_text).setText(if (page == TrendSource.OWNED) R.string.button_my_photos_empty_posts else R.string.button_my_photos_empty_likes)
            // The button posts PageDetail for the trend tab and then finishes the host activity
            // 100 ms later.
            it.findViewById<View>(R.id.my_photos_empty_button).setOnClickListener {
                EventBus.getDefault().post(PageDetail(MainActivity.MainTab.TREND))
                AppHelper.instance.runDelayed(100) { activity?.finish() }
            }
        }
    }

    private fun showLoadError() {
        toast(this, getString(R.string.toast_fail_load_photo))
        activity?.finish()
    }

    /**
     * Scrolls to the first item and slides the list down into place from 150 px above over 150 ms;
     * the cast relies on the layout manager set in onCreateView, and any failure is only logged.
     */
    private fun playEntranceAnimation() {
        try {
            root?.findViewById<RecyclerView>(R.id.my_photos_recycler)?.run {
                (layoutManager as StaggeredGridLayoutManager).scrollToPositionWithOffset(0, 0)
                this.y = -150f
                this.animate().yBy(150f).setDuration(150).start()
            }
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }

    private fun loadPhotos() {
        val view = root ?: return
        val page = this.page
        val photos = mutableListOf<Photo>()
        if (page == null) {
            showLoadError()
        } else {
            // Entries that toTrendPhoto cannot convert are skipped, and each kept photo's counter
            // is also stored in api.counters under its key.
            val list = photoStore.listByPage(page)
            if (list.isEmpty()) {
                showEmptyState()
            } else {
                hideView(view.findViewById<View>(R.id.my_photos_empty_layout))
                showView(view.findViewById<View>(R.id.my_photos_recycler))
                for (item in list) {
                    val photo = photoStore.toTrendPhoto(item)
                    if (photo != null) {
                        photos.add(photo)
                        api.counters.putCounter(photo.key, photo.counter)
                    }
                }
                adapter.appendPhotos(photos)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PhotoEntry) {
        // Removes the matching photo and animates only if one was removed; an emptied list shows
        // the empty state.
        if (adapter.removeByKey(event.photo.key)) {
            playEntranceAnimation()
        }
        if (adapter.itemCount == 0) {
            showEmptyState()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_my_photos, container, false)
        root = view
        try {
            // A null or wrong-typed argument throws here; the exception is logged and page keeps
            // its previous value.
            page = arguments?.getSerializable("page_key") as TrendSource
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.my_photos_recycler)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        // The column count passed to the decoration matches the layout manager's two spans.
        recyclerView.addItemDecoration(GridSpacingDecoration(2, itemSpacing))
        recyclerView.setHasFixedSize(false)
        // Called after root is set and the adapter is attached, because loadPhotos needs
        // both.
        loadPhotos()
        return view
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: KeyEntry) {
        // On the owned page a like change only rebinds the row. On the liked page the current like
        // state decides: a liked photo is looked up and put first, and an unliked one is removed,
        // showing the empty state if none are left. In both liked-page cases the animation runs
        // 100 ms later.
        if (page == TrendSource.OWNED) {
            adapter.refreshItemByKey(event.key)
            return
        }
        if (photoStore.isLiked(event.key)) {
            photoStore.findTrendPhoto(event.key)?.let {
                adapter.prependPhoto(it)
            }
        } else {
            adapter.removeByKey(event.key)
            if (adapter.itemCount == 0) {
                showEmptyState()
            }
        }
        AppHelper.instance.runDelayed(100) {
            playEntranceAnimation()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PhotoItem) {
        adapter.refreshItemByKey(event.photo.key)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PhotoSelection) {
        // New selections are added on top everywhere except the liked page.
        if (page == TrendSource.LIKED) return
        adapter.prependPhoto(event.photo)
        playEntranceAnimation()
    }

    inner class PhotoListAdapter : RecyclerView.Adapter<PhotoViewHolder>() {

        private val photos: MutableList<Photo> = mutableListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            // Hands the parent's measured width to the holder along with the inflated card.
            return PhotoViewHolder(parent.context, LayoutInflater.from(parent.context).inflate(R.layout.holder_photo_card, parent, false), parent.measuredWidth)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            // getOrNull skips binding for any position past the end of the list.
            photos.getOrNull(position)?.let { photo ->
                holder.bindPhoto(photo, page == TrendSource.OWNED) {
                    activity?.run {
                        AnalyticsLogger.logEventMap("cta_photo", mapOf("action" to "click"))
                        AnalyticsLogger.logEventMap("cta_photo", mapOf("from" to "mine"))
                        val bundle = Bundle().apply {
                            putString("photo_key", photo.key)
                        }
                        (this as BaseActivity).startActivityWithParams(PhotoActivity::class.java, bundle)
                    }
                }
            }
        }

        override fun getItemCount(): Int = photos.size

        /**
         * Redraws the whole list; an exception from the notify call is logged rather than thrown.
         */
        fun appendPhotos(newPhotos: List<Photo>) {
            photos.addAll(newPhotos)
            try {
                notifyDataSetChanged()
            } catch (e: Exception) {
                AnalyticsLogger.logThrowable(e)
            }
        }

        /**
         * There is no duplicate check, so a key already in the list would show twice.
         */
        fun prependPhoto(photo: Photo) {
            photos.add(0, photo)
            notifyItemInserted(0)
        }

        /**
         * Scans the list in order and returns the first matching position, or -1 when no photo has
         * the key.
         */
        private fun indexOfKey(key: String): Int {
            for (photo in photos) {
                if (photo.key == key) {
                    return photos.indexOf(photo)
                }
            }
            return -1
        }

        /**
         * Removes only the first match and redraws the whole list; returns false and changes
         * nothing when the key is absent.
         */
        fun removeByKey(key: String): Boolean {
            val index = indexOfKey(key)
            if (index > -1) {
                photos.removeAt(index)
                adapter.notifyDataSetChanged()
                return true
            }
            return false
        }

        fun refreshItemByKey(key: String) {
            val index = indexOfKey(key)
            if (index > -1) {
                // Rebinds just that row; an unknown key changes nothing.
                adapter.notifyItemChanged(index)
            }
        }
    }
}
