/*
 * Shows a two-column staggered grid of photos for one target key and sort order taken from the
 * fragment arguments. onCreateView builds the FeedAdapter and calls loadPhotos, which either fills
 * the grid from already loaded query data or asks photoActions to fetch. Fetched pages arrive
 * later as PhotoSortBundle events and are appended only when their target and sort match. Other
 * events switch between the list and a retry warning (SortedTarget), insert a photo
 * (PhotoSelection) or remove one (PhotoEntry, KeyEntry).
 */
package com.mivelor.zodiac.view.activity.trend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.mivelor.zodiac.R
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.model.SortOrder
import app.event.KeyEntry
import app.event.PhotoEntry
import app.event.PhotoSelection
import app.event.PhotoSortBundle
import app.event.SortedTarget
import com.mivelor.zodiac.model.trend.Photo
import app.ui.activity.BaseActivity
import app.config.toast
import app.report.GridSpacingDecoration
import app.ads.mapping.FeedAdapter
import app.ads.mapping.ScrollLoadListener
import com.mivelor.zodiac.view.fragment.base.BaseFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PhotoFragment : BaseFragment() {

    /**
     * Scroll listener handed to the adapter as its loader; loadPhotos assigns its load-more
     * callback.
     */
    private val dispatcher = ScrollLoadListener()
    private var adapter: FeedAdapter? = null
    private var targetKey: String? = null
    private var sortType: SortOrder? = null
    private var root: View? = null
    private val spacing = AppHelper.dpToPx(5f)

    /**
     * Appends every photo and then refreshes the whole adapter once; a null adapter or an empty
     * array leaves the grid untouched.
     */
    private fun addPhotos(photos: Array<Photo>) {
        val adapter = adapter ?: return
        if (photos.isEmpty()) return

        photos.forEach {
            adapter.addItem(it, -1, false)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Removes by position so only that row is reported as removed; a negative index means the key
     * is not in the list, and any exception is logged instead of thrown.
     */
    private fun removePhoto(photoKey: String) {
        val adapter = adapter ?: return
        try {
            val p = adapter.indexOfPhoto(photoKey)
            if (p >= 0) {
                adapter.items.removeAt(p)
                adapter.notifyItemRemoved(p)
            }
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }

    /**
     * Scrolls to the top, then slides the list from 150 px above into place over 150 ms, since
     * yBy(150) starting from -150 ends at 0.
     */
    private fun playRecyclerIntro() {
        try {
            root?.findViewById<RecyclerView>(R.id.photo_recycler)?.let {
                (it.layoutManager as StaggeredGridLayoutManager)
                        .scrollToPositionWithOffset(0, 0)
                it.y = -150f
                it.animate().yBy(150f).setDuration(150).start()
            }
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }
    }

    private fun loadPhotos() {
        val adapter = adapter ?: return
        adapter.clearItems()
        adapter.setLoader(dispatcher)

        // Without a target or a sort nothing can be loaded, so the failure is reported and the
        // activity closes; the load-more callback is then never set.
        val target = targetKey ?: return showLoadFailure()
        val sort = sortType ?: return showLoadFailure()
        if (api.trends.photos.photoQuery.isLoaded(target, sort)) {
            val photos = api.trends.photos.photoQuery
                    .getTargetList(target, sort)
                    .mapNotNull {
                        api.trends.photos.photoQuery
                                .getPhoto(it)
                    }.toTypedArray()
            addPhotos(photos)
            if (!api.trends.photos.photoQuery.hasMore(target, sort))
                adapter.showDone()
        } else {
            when {
                // The retry view is shown when the api is not ready or a fetch for this pair is
                // already running; otherwise the fetch starts and its result comes back through
                // the PhotoSortBundle handler.
                !api.ready || api.trends.photos.photoActions.isLoading(target, sort) -> showRetry()
                else -> api.trends.photos.photoActions.loadPhotoList(target, sort)
            }
        }

        dispatcher.setOnLoadMore {
            try {
                adapter.showBusy()
            } catch (_: Exception) {
            }

            // Waits 300 ms, then checks isLoading again, so a trigger that fires while a fetch
            // runs does not start a second one.
            AppHelper.runDelayed(300) {
                if (!api.trends.photos.photoActions.isLoading(target, sort))
                    api.trends.photos.photoActions.loadPhotoList(target, sort)
            }
        }
    }

    private fun showLoadFailure() {
        toast(this, getString(R.string.toast_fail_load_trend))
        AnalyticsLogger.logSysError("load_trend_entity")
        // getActivity may return null, in which case only the toast and the log happen.
        getActivity()?.finish()
    }

    private fun showRetry() {
        val root = root ?: return
        val target = targetKey ?: return
        val sort = sortType ?: return
        val recycler = root.findViewById<View>(R.id.photo_recycler)
        val warning = root.findViewById<View>(R.id.photo_warning)
        hideView(recycler)
        showView(warning)
        // Each call replaces the button's listener; the handler restores the list at once, while
        // the fetch starts 300 ms later.
        root.findViewById<View>(R.id.photo_retry_button).setOnClickListener {
            try {
                adapter?.showBusy()
            } catch (_: Exception) {
            }

            AppHelper.runDelayed(300) {
                if (!api.trends.photos.photoActions.isLoading(target, sort))
                    api.trends.photos.photoActions.loadPhotoList(target, sort)
            }

            showView(recycler)
            hideView(warning)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(p: PhotoSortBundle) {
        if (p.target == targetKey && p.sort == sortType) {
            // A page of fewer than 10 photos marks the end: 7 photos calls showDone, while 10 or
            // more calls showIdle.
            if (p.photos.size < 10) adapter?.showDone() else adapter?.showIdle()

            addPhotos(p.photos)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_photo, container, false)
        root = rootView

        try {
            targetKey = arguments?.getString("target_key")
            // If the arguments are missing, the non-null cast throws and the exception is logged,
            // so sortType stays null and loadPhotos shows the load failure.
            sortType = arguments?.getSerializable("sort_key") as SortOrder
        } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
        }

        val context = requireActivity() as BaseActivity
        adapter = FeedAdapter(context, { photo: String ->
            AnalyticsLogger.logEventMap("cta_photo", mapOf("action" to "click"))
            AnalyticsLogger.logEventMap("cta_photo", mapOf("from" to "list"))
        }, null, true, true, false, true).also { adapter2 ->
            rootView.findViewById<RecyclerView>(R.id.photo_recycler).let {
                it.adapter = adapter2
                it.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
                it.addItemDecoration(GridSpacingDecoration(2, spacing))
                it.setHasFixedSize(false)
            }
        }

        loadPhotos()

        return rootView
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(p: SortedTarget) {
        if (p.target != targetKey || p.sort != sortType) return

        adapter?.showFail()

        val root = root ?: return
        val target = targetKey ?: return
        val sort = sortType ?: return
        // With nothing loaded for this pair the retry warning replaces the list; otherwise the
        // list stays visible and the adapter keeps its failed state.
        if (!api.trends.photos.photoQuery.isLoaded(target, sort)) {
            showRetry()
            return
        }

        showView(root.findViewById<View>(R.id.photo_recycler))
        hideView(root.findViewById<View>(R.id.photo_warning))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(p: PhotoSelection) {

        // Only the target is compared here; the fragment's sort decides the placement below.
        if (p.photo.target != targetKey) return
        val adapter = adapter ?: return

        // With TIME sort the photo goes to the top. Otherwise it is appended, but only when the
        // LIKES list for that target is complete.
        if (sortType == SortOrder.TIME) {
            adapter.addItem(p.photo, 0, true)
            adapter.notifyDataSetChanged()
            playRecyclerIntro()
        } else if (api.trends.photos.photoQuery.hasMore(p.photo.target, SortOrder.LIKES)) {
            return
        } else {
            adapter.addItem(p.photo, -1, true)
            adapter.notifyDataSetChanged()
            playRecyclerIntro()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(p: PhotoEntry) {
        if (p.photo.target != targetKey) return

        val adapter = adapter ?: return
        // removeByKey reports whether a matching photo was found, and the grid is refreshed and
        // animated only when it was.
        if (adapter.removeByKey(p.photo.key)) {
            adapter.notifyDataSetChanged()
            playRecyclerIntro()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(p: KeyEntry) {
        // No target check is made here, so every fragment whose list holds that key drops it.
        removePhoto(p.key)
    }
}
