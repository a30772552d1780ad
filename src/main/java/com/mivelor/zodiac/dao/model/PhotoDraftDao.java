/*
 * Stores PhotoDraft objects in the PHOTO_DRAFT table through greenDAO's AbstractDao: createTable
 * and dropTable manage the schema, bindValues writes one draft into a prepared insert or update,
 * and the readEntity overloads build or refill a draft from a cursor row. Every column sits at the
 * same index in Properties, in the CREATE TABLE list, in the bind calls (index + 1, since SQLite
 * binding starts at 1) and in the cursor reads (offset + index), so adding or moving a column
 * means editing all four. SILENT and TIMESTAMP are NOT NULL, matching their primitive fields.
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
 * DAO for table "PHOTO_DRAFT".
 */
public class PhotoDraftDao extends AbstractDao<PhotoDraft, Long> {

    public static final String TABLENAME = "PHOTO_DRAFT";

    /**
     * Properties of entity PhotoDraft.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Target = new Property(1, String.class, "target", false, "TARGET");
        public final static Property Trend = new Property(2, String.class, "trend", false, "TREND");
        public final static Property Path = new Property(3, String.class, "path", false, "PATH");
        public final static Property Content = new Property(4, String.class, "content", false, "CONTENT");
        /**
         * Declared as boolean but held in an INTEGER column; bindValues and readEntity do the 1/0
         * conversion.
         */
        public final static Property Silent = new Property(5, boolean.class, "silent", false, "SILENT");
        public final static Property Timestamp = new Property(6, long.class, "timestamp", false, "TIMESTAMP");
    }

    public PhotoDraftDao(DaoConfig config) {
        super(config);
    }

    public PhotoDraftDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PHOTO_DRAFT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TARGET\" TEXT ," + // 1: target
                "\"TREND\" TEXT ," + // 2: trend
                "\"PATH\" TEXT ," + // 3: path
                "\"CONTENT\" TEXT ," + // 4: content
                "\"SILENT\" INTEGER NOT NULL ," + // 5: silent
                "\"TIMESTAMP\" INTEGER NOT NULL);"); // 6: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL fail; true turns
        // that case into a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PHOTO_DRAFT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PhotoDraft entity) {
        // Cleared first because the nullable text columns are bound only when set; a leftover
        // binding from the previous draft would otherwise be written in place of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String target = entity.getTarget();
        if (target != null) {
            stmt.bindString(2, target);
        }
 
        String trend = entity.getTrend();
        if (trend != null) {
            stmt.bindString(3, trend);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
 
        // true is written as 1 and false as 0; readEntity treats any nonzero value as true.
        stmt.bindLong(6, entity.getSilent() ? 1L: 0L);
 
        stmt.bindLong(7, entity.getTimestamp());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PhotoDraft entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String target = entity.getTarget();
        if (target != null) {
            stmt.bindString(2, target);
        }
 
        String trend = entity.getTrend();
        if (trend != null) {
            stmt.bindString(3, trend);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
 
        stmt.bindLong(6, entity.getSilent() ? 1L: 0L);
 
        stmt.bindLong(7, entity.getTimestamp());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public PhotoDraft readEntity(Cursor cursor, int offset) {
        // Arguments follow the PhotoDraft constructor order, which is also the column order, so
        // offset + 5 and offset + 6 feed silent and timestamp.
        PhotoDraft entity = new PhotoDraft( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // target
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // trend
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // path
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // content
            cursor.getShort(offset + 5) != 0, // silent
            cursor.getLong(offset + 6) // timestamp
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PhotoDraft entity, int offset) {
        // Refills an existing draft in place, overwriting every field, which includes setting id
        // back to null when _id is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTarget(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTrend(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setContent(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSilent(cursor.getShort(offset + 5) != 0);
        entity.setTimestamp(cursor.getLong(offset + 6));
     }

    @Override
    protected final Long updateKeyAfterInsert(PhotoDraft entity, long rowId) {
        // rowId is the id SQLite assigned on insert; writing it into the draft lets a later update
        // or delete find the same row, and the boxed value is returned as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PhotoDraft entity) {
        // A null draft yields a null key instead of an exception; hasKey, by contrast, needs a
        // non-null draft.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PhotoDraft entity) {
        // A draft whose id is null has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
