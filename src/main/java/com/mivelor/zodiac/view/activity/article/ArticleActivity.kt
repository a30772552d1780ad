/*
 * Shows one post and its comment thread in a single RecyclerView, on top of the post loading flow
 * of PostDetailActivity. After loading, showPost adds three rows (the post, the pageState header
 * and the loader) and starts the CommentLoader. From then on, loaderListener adds comment batches
 * and refreshes the header and loader rows. commentListener sends taps to the bottom action bar,
 * to CommentDetailActivity or to the loader. editingListener reacts to the action bar's edit mode
 * and to newly posted comments. The adapter and loader must exist before showPost runs, and
 * actionBar stays null until then.
 */
package com.mivelor.zodiac.view.activity.article

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.ViewIds
import app.analytics.AnalyticsLogger
import app.analytics.AppHelper
import app.comment.CommentAdapter
import app.comment.CommentFlags
import app.comment.CommentListener
import app.comment.CommentLoader
import app.event.CommentHolder
import app.model.TextSize
import app.config.setSingleChild
import app.ui.events.ContentEvents
import app.report.BottomActionBar
import app.report.FontSetterView
import app.article.view.PostDetailActivity
import com.mivelor.zodiac.R
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.Comment
import com.mivelor.zodiac.model.article.Post
import com.mivelor.zodiac.view.activity.comment.CommentDetailActivity
import com.mivelor.zodiac.view.custom.typeface.MediumTextView
import com.mivelor.zodiac.view.custom.typeface.RegularTextView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ArticleActivity : PostDetailActivity() {

  /**
   * Set in onCreate. The listener objects read adapter and loader only inside their callbacks, so
   * both must be set before any callback fires.
   */
  lateinit var adapter: CommentAdapter
  lateinit var loader: CommentLoader
  lateinit var font: FontSetterView
  /**
   * Null until showPost builds it, so every call through it is guarded with ?. and taps made
   * before the post loads do nothing.
   */
  var actionBar: BottomActionBar? = null

  /**
   * Makes the "done" call in scrollListener fire at most once. onNewIntent sets it back to false.
   */
  var ctaDone = false
  /**
   * The same instance is the header row in the adapter and the argument passed to refreshItem.
   * Only its primary flag is changed here.
   */
  val pageState = CommentFlags(false, false)

  private val loaderListener =
      object : CommentLoader.Listener {
        override fun onCommentsLoaded(comments: Array<Comment>) {
          adapter.insertComments(comments)
          // Only the first loaded batch turns on the comment header's sort control (primary). The
          // flag keeps later batches from rebinding the header again.
          if (!pageState.primary) {
            pageState.primary = true
            // The rebind is posted to the RecyclerView so it runs after the current insert, not
            // during a layout pass.
            findViewById<RecyclerView>(ViewIds.article_content_recycler).post {
              adapter.refreshItem(pageState)
            }
          }
        }

        // The loader object is itself a row, so a state change rebinds that row. The call is
        // posted so it runs after the current adapter change.
        override fun onStateChanged() {
          findViewById<RecyclerView>(ViewIds.article_content_recycler).post {
            adapter.refreshItem(loader)
          }
        }
      }

  private val commentListener =
      object : CommentListener {
        override fun onCommentClicked(comment: Comment) {
          actionBar?.beginReply(comment)
        }

        // Opens the comment's detail screen. When a reply is given, its fresh flag is set before
        // its key is added to the bundle.
        override fun onCommentReplied(comment: Comment, reply: Comment?) {
          val bundle = Bundle()
          bundle.putString("comment_key", comment.key)
          if (reply != null) {
            reply.fresh = true
            bundle.putString("reply_key", reply.key)
          }
          startActivityWithParams(CommentDetailActivity::class.java, bundle)
        }

        override fun onArticleClicked() {
          actionBar?.shareCurrentPost()
        }

        // Clears the loaded comments and reloads from the start. Both steps run in one posted
        // block, so the list is never refreshed while only half updated.
        override fun onHeaderClicked() {
          findViewById<RecyclerView>(ViewIds.article_content_recycler).post {
            adapter.removeComments()
            loader.refresh()
          }
        }

        override fun onLoadMore() {
          actionBar?.beginReply()
        }

        // Only FAIL or IDLE may start a fetch, so tapping retry while a fetch is running does not
        // start a second one.
        override fun onRetry() {
          if (loader.state == CommentLoader.State.FAIL ||
              loader.state == CommentLoader.State.IDLE) {
            loader.fetchRemote()
          }
        }

        // Paging stops in every state except IDLE, so FAIL waits for an explicit retry and END or
        // EMPTY stop further fetches.
        override fun onNearEnd() {
          if (loader.state == CommentLoader.State.IDLE) {
            loader.fetchRemote()
          }
        }
      }

  private val scrollListener =
      object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
          super.onScrolled(recyclerView, dx, dy)
          // Once ctaDone is true, no other scroll can log or mark the post again.
          if (ctaDone) return
          // If no post is loaded there is no key, so this returns without setting ctaDone and a
          // later scroll can still fire.
          val id = getPost()?.key ?: return
          // All three checks must pass. For example, if the first visible row is 0 and the first
          // fully visible row is 1, the post row is cut off at the top and the header is fully on
          // screen; the scroll must also be downward (dy > 0).
          if (isAtTop() && isScrolledPastHeader() && dy > 0) {
            ctaDone = true
            AnalyticsLogger.logEventMap("cta_article", mapOf("action" to "done"))
            api.posts.loader.actions.markDone(id)
          }
        }
      }

  private val editingListener =
      object : ContentEvents {
        // While the action bar is editing, the mask covers the content; when editing ends, the
        // mask is hidden.
        override fun onEnabledChanged(enabled: Boolean) {
          val mask = findViewById<View>(ViewIds.article_editing_mask)
          if (enabled) {
            mask.alpha = 0f
            mask.show()
            // Fade the mask in; tapping it leaves edit mode.
            mask.animate().alpha(1f).start()
            mask.setOnClickListener { actionBar?.exitEditMode() }
          } else {
            mask.hide()
          }
        }

        override fun onContentChanged(content: Any) {
          // Only Comment content is handled; any other type is ignored.
          if (content !is Comment) return
          val comment = content
          // A top-level comment becomes a new row, and the list then scrolls to the header. A
          // reply instead rebinds its parent's row.
          if (comment.parent == null) {
            adapter.insertComment(comment)
            animateContent(reset = true)
            // The first top-level comment on an empty article moves the loader to END. It also
            // turns on the header's sort control, as the first loaded batch does in onCommentsLoaded.
            if (loader.state == CommentLoader.State.EMPTY) {
              loader.state = CommentLoader.State.END
              pageState.primary = true
              findViewById<RecyclerView>(ViewIds.article_content_recycler).post {
                adapter.refreshItem(pageState)
              }
            }
          } else {
            // -1 means the parent is not in the adapter, and then no row is rebound.
            val parentPos = adapter.indexOfComment(comment.parent)
            if (parentPos > -1) {
              adapter.notifyItemChanged(parentPos)
            }
          }
        }

        // The list resets to the header only when the post row is visible and the last row is not.
        // Otherwise it scrolls back to the post row.
        override fun onDismissed() {
          animateContent(reset = !isAtBottom() && isAtTop())
        }

        // With reset true, the list scrolls so row 1 (the header) is at the top, then slides up
        // from 150px below over 150 ms. With reset false, it scrolls to row 0 and slides down from
        // 150px above. Any exception, including a failed cast of the layout manager, is logged
        // instead of crashing.
        fun animateContent(reset: Boolean) {
          try {
            val recyclerView = findViewById<RecyclerView>(ViewIds.article_content_recycler)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            if (reset) {
              layoutManager.scrollToPositionWithOffset(1, 0)
              recyclerView.y = 150f
              recyclerView.animate().yBy(-150f).setDuration(150).start()
            } else {
              layoutManager.scrollToPositionWithOffset(0, 0)
              recyclerView.y = -150f
              recyclerView.animate().yBy(150f).setDuration(150).start()
            }
          } catch (e: Exception) {
            AnalyticsLogger.logThrowable(e)
          }
        }
      }

  private val fontListener =
      object : FontSetterView.FontSizeListener {
        // A new text size can change the height of every row, so all rows are rebound, not just
        // one.
        override fun onFontSizeChanged(size: TextSize) {
          findViewById<RecyclerView>(ViewIds.article_content_recycler).post { adapter.notifyDataSetChanged() }
        }
      }

  fun isAtTop(): Boolean {
    val recyclerView = findViewById<RecyclerView>(ViewIds.article_content_recycler)
    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
    // True while any part of row 0, the post, is on screen. With no rows the position is -1, so
    // this returns false.
    return layoutManager.findFirstVisibleItemPosition() == 0
  }

  fun isScrolledPastHeader(): Boolean {
    val recyclerView = findViewById<RecyclerView>(ViewIds.article_content_recycler)
    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
    // True only when row 1, the header, is the first row fully on screen, which means the post row
    // is partly scrolled off the top.
    return layoutManager.findFirstCompletelyVisibleItemPosition() == 1
  }

  /**
   * With an empty adapter, both sides of the comparison below are -1, so this returns true.
   */
  fun isAtBottom(): Boolean {
    val recyclerView = findViewById<RecyclerView>(ViewIds.article_content_recycler)
    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
    val lastVisibleIndex = layoutManager.findLastVisibleItemPosition()
    // With post, header and loader rows plus 3 comments, itemCount is 6, so the bottom means
    // the last visible index is 5.
    return (lastVisibleIndex == adapter.itemCount - 1)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_article)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = AppHelper.instance.getColor(R.color.purple05)
    findViewById<MediumTextView>(ViewIds.header_title).text = getString(R.string.title_article)

    // The adapter and loader are built here, before any view uses them, because the listener
    // fields already hold references to them.
    adapter = CommentAdapter(commentListener)
    loader = CommentLoader(loaderListener)

    val fontSetterView = findViewById<RelativeLayout>(ViewIds.article_font_setter)
    font = FontSetterView(fontSetterView, fontListener)

    val recyclerView = findViewById<RecyclerView>(ViewIds.article_content_recycler)
    recyclerView.run {
      adapter = this@ArticleActivity.adapter
      layoutManager = LinearLayoutManager(this@ArticleActivity)
      setHasFixedSize(false)
      // With no item animator, inserts and notifyItemChanged rebind in place. animateContent
      // supplies the only motion.
      itemAnimator = null
    }

    findViewById<LinearLayout>(ViewIds.header_font_button).invisible()
    // Edit mode is closed first, so the font panel never opens on top of an active reply.
    findViewById<LinearLayout>(ViewIds.header_font_button).setOnClickListener {
      val actionBar = actionBar
      if (actionBar != null && actionBar.isEditing()) actionBar.exitEditMode()
      font.show()
    }
  }

  /**
   * Returns null until showPost has built the action bar.
   */
  override val presenter: BottomActionBar? get() = actionBar

  /**
   * Runs on the main thread. It rebinds the row of the comment named in the event, if that comment
   * is in the list. Errors are logged and not thrown.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEventMainThread(event: CommentHolder) {
    try {
      val position = adapter.indexOfComment(event.comment)
      if (position > -1) {
        adapter.notifyItemChanged(position)
      }
    } catch (e: Exception) {
      AnalyticsLogger.logThrowable(e)
    }
  }

  /**
   * A null intent changes nothing. Otherwise the list returns to the top and the one-time "done"
   * call can fire again.
   */
  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    if (intent == null) return

    val recyclerView = findViewById<RecyclerView>(ViewIds.article_content_recycler)
    recyclerView.scrollTo(0, 0)
    ctaDone = false
  }

  /**
   * Switches to the failure view with the disconnected message. The retry tap first shows the
   * loading state, then calls loadPost(id) 300 ms later on the main handler. Each call replaces
   * the retry click listener.
   */
  override fun retryLoad(id: String) {
    arrayOf<View>(
            findViewById<LinearLayout>(ViewIds.article_loaded_layout),
            findViewById<LinearLayout>(ViewIds.article_loading_image))
        .forEach { it.hide() }

    arrayOf<View>(
            findViewById<LinearLayout>(ViewIds.article_status_layout),
            findViewById<ImageView>(ViewIds.article_failure_image),
            findViewById<LinearLayout>(ViewIds.article_retry_button))
        .forEach { it.show() }
    findViewById<RegularTextView>(ViewIds.article_status_text).text =
        getString(R.string.network_disconnected)
    findViewById<LinearLayout>(ViewIds.article_retry_button).setOnClickListener {
      showLoadingState()
      ZodiacApp.mainHandler.postDelayed({ loadPost(id) }, 300)
    }
  }

  /**
   * Hides the status views, shows the content and the font button, adds the rows, starts loading
   * comments, then attaches the action bar and the scroll listener.
   */
  override fun showPost(post: Post) {
    super.showPost(post)
    arrayOf<View>(
            findViewById<LinearLayout>(ViewIds.article_status_layout),
            findViewById<LinearLayout>(ViewIds.article_loading_image),
            findViewById<ImageView>(ViewIds.article_failure_image))
        .forEach { it.hide() }

    arrayOf<View>(
            findViewById<LinearLayout>(ViewIds.header_font_button),
            findViewById<LinearLayout>(ViewIds.article_loaded_layout))
        .forEach { it.show() }

    // Row order is fixed here: the post is row 0, the pageState comment header row 1 and the loader
    // row 2. isScrolledPastHeader and animateContent's scroll to position 1 both rely on this
    // order.
    adapter.appendItem(post)
    adapter.appendItem(pageState)
    adapter.appendItem(loader)
    loader.load(post)

    // editingListener receives this bar's edit-mode and new-content callbacks. The bar is also
    // exposed through presenter.
    val actionBar = BottomActionBar(this, post, false, editingListener, true)
    this.actionBar = actionBar
    val actionBarHolder = findViewById<LinearLayout>(ViewIds.article_actionbar_holder)
    // setSingleChild puts the new bar in the holder as its only child.
    actionBarHolder.setSingleChild(actionBar)
    val recyclerView = findViewById<RecyclerView>(ViewIds.article_content_recycler)
    recyclerView.addOnScrollListener(scrollListener)
    findViewById<LinearLayout>(ViewIds.header_debug_button).hide()
  }

  /**
   * Shows the loading image and message and hides the content and the failure image. The retry
   * button is made invisible rather than hidden.
   */
  override fun showLoadingState() {
    arrayOf<View>(
            findViewById<LinearLayout>(ViewIds.article_loaded_layout),
            findViewById<ImageView>(ViewIds.article_failure_image))
        .forEach { it.hide() }

    arrayOf<View>(findViewById<LinearLayout>(ViewIds.article_retry_button)).forEach { it.invisible() }

    arrayOf<View>(
            findViewById<LinearLayout>(ViewIds.article_status_layout),
            findViewById<LinearLayout>(ViewIds.article_loading_image))
        .forEach { it.show() }
    findViewById<RegularTextView>(ViewIds.article_status_text).text =
        getString(R.string.loading_post)
  }
}
