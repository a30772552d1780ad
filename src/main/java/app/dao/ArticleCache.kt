/*
 * Stores posts as article rows keyed by post key, with the Post serialised to JSON by Gson, and
 * tracks how often and when each article was viewed. Every per-key operation goes through
 * findByKey, so recording a view, clearing views or loading a post for an unknown key does nothing
 * or returns null. savePost tries an insert first and falls back to updatePost if the insert
 * throws.
 */
package app.dao

import app.analytics.AnalyticsLogger
import com.google.gson.Gson
import com.mivelor.zodiac.ZodiacApp
import com.mivelor.zodiac.dao.model.Article
import com.mivelor.zodiac.dao.model.ArticleDao
import com.mivelor.zodiac.model.article.Post

object ArticleCache {
    @JvmField
    val instance = this

    /**
     * Fetched once, on first access to the object; the `!!` makes that first access throw if the
     * session has no article DAO.
     */
    private val articleDao = ZodiacApp.instance.daoSession.articleDao!!

    fun deleteArticle(article: Article) {
        articleDao.delete(article)
    }

    fun listByViewTimestamp(): ArrayList<Article> {
        val qb = articleDao.queryBuilder()
        // Only articles viewed at least once are listed, oldest view first; clearViews zeroes
        // viewCount, so a cleared article drops out of this list.
        qb.where(ArticleDao.Properties.ViewCount.gt(0))
        qb.orderAsc(ArticleDao.Properties.ViewTimestamp)
        return qb.list() as ArrayList<Article>
    }

    /**
     * Reset view count of an article
     */
    fun clearViews(article: Article) {
        article.viewCount = 0
        article.viewTimestamp = 0
        articleDao.update(article)
    }

    fun clearViewsByKey(key: String) {
        findByKey(key)?.let {
            clearViews(it)
        }
    }

    fun findByKey(key: String?): Article? {
        val qb = articleDao.queryBuilder()
        qb.where(ArticleDao.Properties.Key.eq(key))
        val l = qb.list() as ArrayList<Article>
        // If several rows share a key, only the first one the query returns is used.
        return if (l.isEmpty()) null else l[0]
    }

    fun recordView(key: String) {
        findByKey(key)?.let {
            it.viewCount += 1
            // Wall-clock milliseconds; this is the value listByViewTimestamp sorts on.
            it.viewTimestamp = System.currentTimeMillis()
            articleDao.update(it)
        }
    }

    fun loadPost(key: String): Post? {
        findByKey(key)?.let {
            try {
                return Gson().fromJson(it.data, Post::class.java)
            } catch (e: Exception) {
                // Malformed JSON is logged and then falls through to the same null as a missing
                // key.
                AnalyticsLogger.logThrowable(e)
            }
        }
        return null
    }

    fun savePost(post: Post) {
        try {
            val article = Article()
            article.key = post.key
            article.title = post.title
            article.subtitle = post.subtitle
            article.data = Gson().toJson(post)
            article.load = System.currentTimeMillis()
            // New rows start unviewed and unbookmarked, so they stay out of listByViewTimestamp
            // until recordView runs.
            article.viewCount = 0
            article.bookmark = false
            articleDao.insert(article)
        } catch (e: Exception) {
            // Any insert exception leads here; only the stored JSON is replaced, so title,
            // subtitle and load time keep their old values, and if no row exists nothing is saved.
            updatePost(post)
        }
    }

    fun updatePost(post: Post) {
        try {
            findByKey(post.key)?.let {
                it.data = Gson().toJson(post)
                articleDao.update(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
