/*
 * Database open helper for DaoMaster whose upgrade path makes no schema changes. onUpgrade does
 * not call the superclass; it hands the versions to the shared static UpgradeHelper, and migrate
 * only checks db for null.
 */
package app.store.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mivelor.zodiac.dao.model.DaoMaster;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TrendDbHelper extends DaoMaster.OpenHelper {
    public static final UpgradeHelper helper = new UpgradeHelper(null);

    public TrendDbHelper(Context context, String name) {
        // Java requires super to run first, so the null checks on context and name come after the
        // superclass has already received them.
        super(context, name);

        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(name, "name");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        helper.migrate(db, oldVersion, newVersion);
    }

    public static final class UpgradeHelper {
        public final void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
            Intrinsics.checkParameterIsNotNull(db, "db");
            // performs no migration steps
        }

        public UpgradeHelper() {
        }

        /**
         * Takes a marker argument and ignores it; the static field is built through this
         * constructor with null.
         */
        public UpgradeHelper(DefaultConstructorMarker marker) {
            this();
        }
    }
}
