/*
 * Declares the Room database that holds the two log tables and builds it as app-logs.db.
 */
package uk.co.dorvevan.cis.cis.next.data.logs

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ErrorLogEntity::class, AuditLogEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppLogsDatabase : RoomDatabase() {
    abstract fun dao(): AppLogsDao

    companion object {
        /**
         * Destructive migration means a schema version change drops all stored logs instead of
         * migrating them.
         */
        fun build(context: Context): AppLogsDatabase = Room
            .databaseBuilder(context, AppLogsDatabase::class.java, "app-logs.db")
            .fallbackToDestructiveMigration()
            .build()
    }
}
