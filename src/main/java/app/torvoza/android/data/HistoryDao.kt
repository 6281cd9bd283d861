/*
 * Declares the history_items operations: insert one row, read every row newest first by createdAt
 * either once or as a Flow that emits again after changes, and delete one row by id or all rows.
 */
package app.torvoza.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    @Insert
    suspend fun insert(item: HistoryEntity)

    @Query("SELECT * FROM history_items ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<HistoryEntity>>

    @Query("SELECT * FROM history_items ORDER BY createdAt DESC")
    suspend fun getAll(): List<HistoryEntity>

    @Query("DELETE FROM history_items WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM history_items")
    suspend fun clear()
}
