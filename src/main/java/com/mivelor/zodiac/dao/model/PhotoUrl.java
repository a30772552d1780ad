/*
 * Plain holder for one PHOTO_URL row, filled by PhotoUrlDao from a cursor or through the setters.
 */
package com.mivelor.zodiac.dao.model;

/**
 * Entity mapped to table "PHOTO_URL".
 * The download URL resolved for a gs:// storage key.
 */
public class PhotoUrl {

    /**
     * Null until PhotoUrlDao inserts the row and writes the assigned row id back.
     */
    private Long id;
    private String key;
    private String url;

    public PhotoUrl() {
    }

    public PhotoUrl(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the table's column order, as readEntity passes them.
     */
    public PhotoUrl(Long id, String key, String url) {
        this.id = id;
        this.key = key;
        this.url = url;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
