/*
 * Holds one row of the ARTICLE table as a plain bean that ArticleDao fills from a cursor and reads
 * back when binding statements. The id is a nullable Long, so an unsaved article has no key until
 * insert assigns one. The other numbers and the flag are primitives and are therefore always
 * stored.
 */
package com.mivelor.zodiac.dao.model;

/**
 * Entity mapped to table "ARTICLE".
 * An article saved for offline reading and the view history; data holds the post as JSON. The key
 * is unique, so saving a post that is already stored fails and ArticleCache.savePost updates it
 * instead.
 */
public class Article {

    /**
     * Null until the row is inserted; ArticleDao.updateKeyAfterInsert then sets it to the new row
     * id.
     */
    private Long id;
    /**
     * Stored in a UNIQUE column, so two saved articles never share a key.
     */
    private String key;
    private String title;
    private String subtitle;
    private String data;
    /**
     * Stored in the NOT NULL column LOAD, and is 0 when never set.
     */
    private long load;
    private int viewCount;
    private long viewTimestamp;
    /**
     * Written as 1 or 0 and read back as true for any non-zero value.
     */
    private boolean bookmark;

    public Article() {
    }

    public Article(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches the columns ArticleDao.readEntity reads, index 0 to 8.
     */
    public Article(Long id, String key, String title, String subtitle, String data, long load, int viewCount, long viewTimestamp, boolean bookmark) {
        this.id = id;
        this.key = key;
        this.title = title;
        this.subtitle = subtitle;
        this.data = data;
        this.load = load;
        this.viewCount = viewCount;
        this.viewTimestamp = viewTimestamp;
        this.bookmark = bookmark;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getLoad() {
        return load;
    }

    public void setLoad(long load) {
        this.load = load;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public long getViewTimestamp() {
        return viewTimestamp;
    }

    public void setViewTimestamp(long viewTimestamp) {
        this.viewTimestamp = viewTimestamp;
    }

    public boolean getBookmark() {
        return bookmark;
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }
}
