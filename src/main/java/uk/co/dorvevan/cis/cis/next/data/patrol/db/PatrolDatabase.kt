/*
 * Builds the Room store behind the four offline patrol upload queues and carries older on-disk
 * schemas forward to version 10. Because build() registers both migrations, a version-8 file runs
 * 8→9 and then 9→10 in a single open, keeping its queued rows.
 */
package uk.co.dorvevan.cis.cis.next.data.patrol.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// 8 → 9: additive nullable `officerSession TEXT` column on scan/close/gps, migrated non-destructively;
//   versions 1..7 migrate destructively.
// 9 → 10: additive nullable `runId TEXT` on scan+close, and per-row failure bookkeeping
//   (attemptCount/lastError/nextAttemptAt/deadLettered) on the scan/close/gps/photo queues — see SyncBackoff.
@Database(
    entities = [PendingPatrolScanEntity::class, PendingPatrolCloseEntity::class, PendingPatrolGpsEntity::class, PendingPatrolPhotoEntity::class],
    version = 10,
)
abstract class PatrolDatabase : RoomDatabase() {
    abstract fun patrolDao(): PatrolDao

    companion object {
        fun build(context: Context): PatrolDatabase {
            // The file name is the store's identity: a different name opens an empty database, and
            // rows already queued in this file would not be read.
            return Room.databaseBuilder(context, PatrolDatabase::class.java, "patrol-offline-queue.db")
                .addMigrations(MIGRATION_8_9, MIGRATION_9_10)
                .fallbackToDestructiveMigrationFrom(1, 2, 3, 4, 5, 6, 7)
                .build()
        }

        /**
         * The new columns are nullable with no default, so rows that already exist read
         * officerSession as null.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE pending_patrol_scan ADD COLUMN officerSession TEXT")
                db.execSQL("ALTER TABLE pending_patrol_close ADD COLUMN officerSession TEXT")
                db.execSQL("ALTER TABLE pending_patrol_gps ADD COLUMN officerSession TEXT")
            }
        }

        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE pending_patrol_scan ADD COLUMN runId TEXT")
                db.execSQL("ALTER TABLE pending_patrol_close ADD COLUMN runId TEXT")
                // In SQLite, a NOT NULL column added by ALTER TABLE needs a DEFAULT. A default of
                // 0 leaves existing rows with no attempts, not dead-lettered, and nextAttemptAt 0,
                // so the next getUnsubmitted* or photo query finds them due at once.
                for (table in listOf("pending_patrol_scan", "pending_patrol_close", "pending_patrol_gps", "pending_patrol_photo")) {
                    db.execSQL("ALTER TABLE $table ADD COLUMN attemptCount INTEGER NOT NULL DEFAULT 0")
                    db.execSQL("ALTER TABLE $table ADD COLUMN lastError TEXT")
                    db.execSQL("ALTER TABLE $table ADD COLUMN nextAttemptAt INTEGER NOT NULL DEFAULT 0")
                    db.execSQL("ALTER TABLE $table ADD COLUMN deadLettered INTEGER NOT NULL DEFAULT 0")
                }
            }
        }
    }
}
