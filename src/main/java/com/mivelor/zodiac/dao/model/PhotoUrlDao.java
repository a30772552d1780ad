/*
 * Reads and writes PhotoUrl objects in the PHOTO_URL table for greenDAO, each row pairing a KEY
 * with a URL under an auto-assigned _id. Both text columns are nullable, so bindValues binds them
 * only when set and readEntity turns NULL back into null. The Properties positions 0, 1 and 2 are
 * the CREATE TABLE order, the bind indexes minus one and the cursor offsets, and they must stay
 * aligned.
 */
package com.mivelor.zodiac.dao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "PHOTO_URL".
 */
public class PhotoUrlDao extends AbstractDao<PhotoUrl, Long> {

    public static final String TABLENAME = "PHOTO_URL";

    /**
     * Properties of entity PhotoUrl.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * createTable puts no UNIQUE constraint on KEY, so several rows may share one key.
         */
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
    }

    public PhotoUrlDao(DaoConfig config) {
        super(config);
    }

    public PhotoUrlDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PHOTO_URL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT ," + // 1: key
                "\"URL\" TEXT);"); // 2: url
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PHOTO_URL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PhotoUrl entity) {
        // Bindings from an earlier entity stay on a reused statement; clearing first makes an
        // unset key or url go out as NULL instead of the value bound before.
        stmt.clearBindings();
 
        // A new PhotoUrl has a null id; leaving slot 1 unbound lets AUTOINCREMENT assign one.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PhotoUrl entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public PhotoUrl readEntity(Cursor cursor, int offset) {
        // When this entity's columns start at cursor column 3, offset is 3 and the url is read
        // from column 5.
        PhotoUrl entity = new PhotoUrl( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // url
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PhotoUrl entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    @Override
    protected final Long updateKeyAfterInsert(PhotoUrl entity, long rowId) {
        // Copies the new row id into the entity so it can be updated or deleted by key afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PhotoUrl entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PhotoUrl entity) {
        // True when id is set, as it is after an insert or a load.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
