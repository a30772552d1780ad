/*
 * Plain holder for one saved draft row: PhotoDraftDao fills it through the full constructor or the
 * setters, and PostPhotoActivity reads trend, path, content and silent from it to restore the post
 * screen.
 */
package com.mivelor.zodiac.dao.model;

/**
 * Entity mapped to table "PHOTO_DRAFT".
 * A trend photo not yet posted: the trend (as JSON), the local file, the text and the silent
 * flag.
 */
public class PhotoDraft {

    /**
     * Null for a draft not yet inserted; PhotoDraftDao sets it from the new row id after the
     * insert.
     */
    private Long id;
    private String target;
    private String trend;
    /**
     * PostPhotoActivity builds a File from this and closes with an error toast when that file no
     * longer exists.
     */
    private String path;
    private String content;
    /**
     * Primitive because its column is NOT NULL; stored as 1 or 0.
     */
    private boolean silent;
    private long timestamp;

    public PhotoDraft() {
    }

    public PhotoDraft(Long id) {
        this.id = id;
    }

    public PhotoDraft(Long id, String target, String trend, String path, String content, boolean silent, long timestamp) {
        this.id = id;
        this.target = target;
        this.trend = trend;
        this.path = path;
        this.content = content;
        this.silent = silent;
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTrend() {
        return trend;
    }

    public void setTrend(String trend) {
        this.trend = trend;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean getSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
