/*
 * Brings stored like data up to date when the app's version code changes. checkMigration compares
 * the version saved in AppPrefs with the running version code. A saved 0 runs migrateLikes at
 * once, a missing or lower version code is logged, and a higher one starts MigrationTask on a
 * background thread. The task runs each step in migrationVersions that lies above the saved
 * version and not above the target, then saves the target. migrateLikes turns every non-empty key
 * in UserPrefs' liked set into a LikeCache entry marked liked on client and server, then empties
 * the set.
 */
package app.analytics;

import app.dao.LikeCache;
import app.prefs.AppPrefs;
import app.prefs.UserPrefs;
import com.mivelor.zodiac.ZodiacApp;
import com.mivelor.zodiac.dao.model.Like;

import kotlin.collections.CollectionsKt;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public final class LikeMigrator {
    public static final LikeMigrator instance = new LikeMigrator();

    /**
     * Version codes that have a step in runMigrationStep; the only one here is 10603.
     */
    public static final List<Integer> migrationVersions = kotlin.collections.CollectionsKt.listOf(10603);

    public final void runMigrationStep(int migration) {
        switch (migration) {
            case 10603:
                migrateLikes();
                break;
        }
    }

    private static final class MigrationTask implements Runnable {
        private final int fromVersion, toVersion;

        MigrationTask(int fromVersion, int toVersion) {
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
        }

        @Override
        public final void run() {
            // Example: saved 10500, app 10700, so 10603 is above 10500 and not above 10700, and
            // the like step runs; saved 10603 skips it because 10603 is not greater than itself.
            for (int migration : CollectionsKt.reversed(migrationVersions)) {
                if (migration > fromVersion) {
                    if (migration > toVersion) {
                        // A step newer than the running version is logged and skipped instead of
                        // being applied.
                        AnalyticsLogger.INSTANCE.logThrowable(new IllegalStateException("invalid version " + migration));
                    } else {
                        instance.runMigrationStep(migration);
                    }
                }
            }

            // Saved even if a step was skipped; this overwrites the 10603 that migrateLikes writes
            // itself.
            AppPrefs.instance.setCurrentVersion(toVersion);
        }
    }

    public final void migrateLikes() {
        // The copy is iterated and then cleared and written back, so the prefs set is replaced as
        // a whole.
        Set<String> likedKeys = new java.util.LinkedHashSet<>(UserPrefs.INSTANCE.getLikedKeys());
        for (String key : likedKeys) {
            if (key.length() > 0) {
                Like dao = LikeCache.INSTANCE.createLike(key);
                // When createLike returns null, that key gets no cache entry, yet it is still
                // removed from UserPrefs below.
                if (dao != null) {
                    dao.setServer(true);
                    dao.setClient(true);
                    // Count 1 with both flags true marks the like as already confirmed on the
                    // server.
                    dao.setCount(1);
                    LikeCache.INSTANCE.updateTimestamp(dao);
                }
            }
        }

        likedKeys.clear();
        UserPrefs.INSTANCE.setLikedKeys(likedKeys);

        AppPrefs.instance.setCurrentVersion(10603);
    }

    public final void checkMigration() {
        int currentVersion = AppPrefs.instance.getCurrentVersion();
        int nextVersion = ZodiacApp.Companion.getVersionCode();

        // 0 means no version was ever saved; the like migration runs on the calling thread and
        // records 10603.
        if (currentVersion == 0) {
            migrateLikes();
        } else if (nextVersion == 0) {
            AnalyticsLogger.INSTANCE.logThrowable(new IllegalStateException("failed to read current version"));
        } else if (currentVersion == nextVersion) {
        } else if (currentVersion > nextVersion) {
            AnalyticsLogger.INSTANCE.logThrowable(new IllegalStateException("invalid previous version "
                    + currentVersion));
        } else {
            // Each call makes a new cached thread pool, so the migration runs off the caller's
            // thread.
            Executors.newCachedThreadPool().execute(new MigrationTask(currentVersion, nextVersion));
        }
    }
}
