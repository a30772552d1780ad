/*
 * Tracks comment loading for one post, poll or photo and reports progress through its Listener.
 * load fixes the content key and picks a starting state. That state is closed for silent photos
 * and empty when the counter shows no comments; otherwise load uses cached comments from the store
 * or fetches them. Loaded comments reach the listener before the state changes, and each actual
 * change notifies the listener once.
 */
package app.comment

import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.model.Comment
import com.mivelor.zodiac.model.article.Post
import com.mivelor.zodiac.model.poll.Poll
import com.mivelor.zodiac.model.trend.Photo

class CommentLoader(val listener: Listener) {

    enum class State {
        IDLE, LOAD, END, FAIL, EMPTY, CLOSED
    }

    interface Listener {
        fun onStateChanged()
        fun onCommentsLoaded(comments: Array<Comment>)
    }

    private var contentKey: String? = null
    private val commentStore = ZodiacApp.apiClient.comments

    fun load(content: Any) {
        // Any other content type throws here, before contentKey is changed.
        val key = when (content) {
            is Post -> content.key
            is Poll -> content.key
            is Photo -> content.key
            else -> throw RuntimeException("comment loader inited with invalid content")
        }
        // The key is stored before the silent check, so refresh and fetchRemote still target this
        // content later; both do nothing until load has run.
        contentKey = key

        if (content is Photo && content.silent) {
            state = State.CLOSED
            return
        }

        val contentStat = ZodiacApp.apiClient.counters.getCounter(key)
        if (contentStat.comment == 0) {
            state = State.EMPTY
        } else {
            if (commentStore.store.isLoaded(key)) {
                val comments = mutableListOf<Comment>()
                commentStore.store.getKeys(key).forEach { c ->
                    commentStore.store.getComment(c)?.let { comments.add(it) }
                }
                applyComments(comments.toTypedArray())
            } else {
                refresh()
            }
        }

    }

    fun fetchRemote() {
        contentKey?.let {
            // A request already running for this key is not started twice, and the state is left
            // as it is.
            if (commentStore.loader.isLoading(it)) return
            state = State.LOAD
            commentStore.loader.load(it,
                { comments ->
                    applyComments(comments)
                },
                { state = State.FAIL })
        }
    }

    fun refresh() {
        contentKey?.let {
            // Empties the store's entry for this key before fetching, which fetchRemote alone does
            // not do.
            commentStore.clearTarget(it)
            fetchRemote()
        }
    }

    fun applyComments(comments: Array<Comment>) {
        listener.onCommentsLoaded(comments)

        // Fewer than 10 comments means there is nothing more to load
        state = if (comments.size < 10) {
            State.END
        } else {
            State.IDLE
        }
    }

    var state: State = State.IDLE
        set(value) {
            // The listener is only told when the value actually changes, and after it is stored.
            val changed = value != field
            field = value
            if (changed) {
                listener.onStateChanged()
            }
        }

}
