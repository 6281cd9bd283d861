package app.torvoza.android.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One described photo. The field order is the constructor order HistoryDao_Impl builds rows
 * with; the enums are stored by name.
 */
@Entity(tableName = "history_items")
data class HistoryEntity(
    @PrimaryKey val id: String,
    val createdAt: Long,
    val describeText: String,
    val longDescription: String?,
    val isLikelyDecorative: Boolean,
    val detectedSubjectsJson: String,
    val composerKind: String,
    val lengthPreset: String,
    val confidence: String,
    val thumbnailJpeg: ByteArray?,
)
