/*
 * Declares the Room database over history_items and hands out one shared instance, built on the
 * first call to get and reused by every later call.
 */
package app.torvoza.android.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [HistoryEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun historyDao(): HistoryDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * The second null check inside synchronized stops two racing threads from each building a
         * database.
         */
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "alt_text_intelligence.db",
                ).build().also { INSTANCE = it }
            }
    }
}
