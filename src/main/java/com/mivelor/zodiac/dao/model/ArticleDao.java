/*
 * Maps Article objects to ARTICLE rows for greenDAO. Each field has one fixed column index, shared
 * by Properties, createTable, both bindValues methods and readEntity. bindValues uses the index
 * plus one, because statement parameters start at 1, and readEntity reads cursor columns starting
 * at offset. After an insert the new row id is written back into the entity, and hasKey uses it to
 * tell whether the entity has been saved.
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
 * DAO for table "ARTICLE".
 */
public class ArticleDao extends AbstractDao<Article, Long> {

    public static final String TABLENAME = "ARTICLE";

    /**
     * Properties of entity Article.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's position in the table and in the cursor, so it must stay in
         * step with createTable and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Subtitle = new Property(3, String.class, "subtitle", false, "SUBTITLE");
        public final static Property Data = new Property(4, String.class, "data", false, "DATA");
        public final static Property Load = new Property(5, long.class, "load", false, "LOAD");
        public final static Property ViewCount = new Property(6, int.class, "viewCount", false, "VIEW_COUNT");
        public final static Property ViewTimestamp = new Property(7, long.class, "viewTimestamp", false, "VIEW_TIMESTAMP");
        public final static Property Bookmark = new Property(8, boolean.class, "bookmark", false, "BOOKMARK");
    }

    public ArticleDao(DaoConfig config) {
        super(config);
    }

    public ArticleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // KEY is UNIQUE, so inserting a second article with the same key fails. LOAD, VIEW_COUNT,
        // VIEW_TIMESTAMP and BOOKMARK are NOT NULL, and bindValues always binds them.
        db.execSQL("CREATE TABLE " + constraint + "\"ARTICLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT UNIQUE ," + // 1: key
                "\"TITLE\" TEXT ," + // 2: title
                "\"SUBTITLE\" TEXT ," + // 3: subtitle
                "\"DATA\" TEXT ," + // 4: data
                "\"LOAD\" INTEGER NOT NULL ," + // 5: load
                "\"VIEW_COUNT\" INTEGER NOT NULL ," + // 6: viewCount
                "\"VIEW_TIMESTAMP\" INTEGER NOT NULL ," + // 7: viewTimestamp
                "\"BOOKMARK\" INTEGER NOT NULL);"); // 8: bookmark
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ARTICLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Article entity) {
        // Statements are reused across rows, so old bindings are cleared first; a null field is
        // then left unbound and stored as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 unbound, so the AUTOINCREMENT column picks the next row
            // id.
            stmt.bindLong(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String subtitle = entity.getSubtitle();
        if (subtitle != null) {
            stmt.bindString(4, subtitle);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(5, data);
        }
 
        stmt.bindLong(6, entity.getLoad());
 
        stmt.bindLong(7, entity.getViewCount());
 
        stmt.bindLong(8, entity.getViewTimestamp());
 
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        stmt.bindLong(9, entity.getBookmark() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Article entity) {
        // Same mapping as the DatabaseStatement overload, for a raw SQLiteStatement; the two must
        // change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String subtitle = entity.getSubtitle();
        if (subtitle != null) {
            stmt.bindString(4, subtitle);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(5, data);
        }
 
        stmt.bindLong(6, entity.getLoad());
 
        stmt.bindLong(7, entity.getViewCount());
 
        stmt.bindLong(8, entity.getViewTimestamp());
 
        stmt.bindLong(9, entity.getBookmark() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Article readEntity(Cursor cursor, int offset) {
        // offset lets the article's columns start anywhere in the cursor; each column is read at
        // offset plus its Property ordinal.
        Article entity = new Article( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // subtitle
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // data
            cursor.getLong(offset + 5), // load
            cursor.getInt(offset + 6), // viewCount
            cursor.getLong(offset + 7), // viewTimestamp
            cursor.getShort(offset + 8) != 0 // bookmark
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Article entity, int offset) {
        // Refills an existing object instead of building a new one, with the same column mapping
        // as the form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSubtitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setData(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLoad(cursor.getLong(offset + 5));
        entity.setViewCount(cursor.getInt(offset + 6));
        entity.setViewTimestamp(cursor.getLong(offset + 7));
        entity.setBookmark(cursor.getShort(offset + 8) != 0);
     }

    @Override
    protected final Long updateKeyAfterInsert(Article entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so later updates and deletes
        // reach the same row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Article entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Article entity) {
        // A null id marks an article that has not been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True because the entity has setters, so its key can be written back after an insert.
        return true;
    }
}
