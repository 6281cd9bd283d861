/*
 * Carries out HistoryDao with direct SQL statements on the history_items table. Writes go through
 * performSuspending inside a transaction, getAll runs read-only, and observeAll wraps the same
 * query in a Flow that runs again when Room reports that history_items changed. Both reads repeat
 * one row-mapping routine inline: look up column indexes by name, step through the rows, convert
 * the nullable columns and the 0/1 flag, and build one HistoryEntity per row. insert binds entity
 * fields to ten positional parameters through an adapter created once in init.
 */
package app.torvoza.android.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL_NOT_ALLOWED_IN_INLINE_VALUE_CLASS_WARNING",
    "REMOVAL_NOT_ALLOWED_IN_INLINE_VALUE_CLASS_WARNING")
internal class HistoryDao_Impl(
  __db: RoomDatabase,
) : HistoryDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insert; it owns the INSERT statement text and the
   * binding of fields to parameters.
   */
  private val __insertAdapterOfHistoryEntity: EntityInsertAdapter<HistoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfHistoryEntity = object : EntityInsertAdapter<HistoryEntity>() {
      // OR ABORT makes a second insert with an existing id fail on the primary key instead of
      // replacing the row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `history_items` (`id`,`createdAt`,`describeText`,`longDescription`,`isLikelyDecorative`,`detectedSubjectsJson`,`composerKind`,`lengthPreset`,`confidence`,`thumbnailJpeg`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and follow the column order in createQuery, so reordering
      // one without the other writes fields into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: HistoryEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.createdAt)
        statement.bindText(3, entity.describeText)
        val _tmpLongDescription: String? = entity.longDescription
        // A null longDescription is bound as SQL NULL, which the nullable column accepts.
        if (_tmpLongDescription == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLongDescription)
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        val _tmp: Int = if (entity.isLikelyDecorative) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.detectedSubjectsJson)
        statement.bindText(7, entity.composerKind)
        statement.bindText(8, entity.lengthPreset)
        statement.bindText(9, entity.confidence)
        val _tmpThumbnailJpeg: ByteArray? = entity.thumbnailJpeg
        // A missing thumbnail binds NULL; otherwise the JPEG bytes are stored as a blob.
        if (_tmpThumbnailJpeg == null) {
          statement.bindNull(10)
        } else {
          statement.bindBlob(10, _tmpThumbnailJpeg)
        }
      }
    }
  }

  /**
   * The arguments false and true mean read-write and inside a transaction; a duplicate id throws
   * out of this suspend call.
   */
  public override suspend fun insert(item: HistoryEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfHistoryEntity.insert(_connection, item)
  }

  public override fun observeAll(): Flow<List<HistoryEntity>> {
    val _sql: String = "SELECT * FROM history_items ORDER BY createdAt DESC"
    // Passing history_items as the watched table makes the Flow run this block again after each
    // committed change to it, emitting a fresh list.
    return createFlow(__db, false, arrayOf("history_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once per query, so a missing column throws before any row
        // is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDescribeText: Int = getColumnIndexOrThrow(_stmt, "describeText")
        val _columnIndexOfLongDescription: Int = getColumnIndexOrThrow(_stmt, "longDescription")
        val _columnIndexOfIsLikelyDecorative: Int = getColumnIndexOrThrow(_stmt,
            "isLikelyDecorative")
        val _columnIndexOfDetectedSubjectsJson: Int = getColumnIndexOrThrow(_stmt,
            "detectedSubjectsJson")
        val _columnIndexOfComposerKind: Int = getColumnIndexOrThrow(_stmt, "composerKind")
        val _columnIndexOfLengthPreset: Int = getColumnIndexOrThrow(_stmt, "lengthPreset")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfThumbnailJpeg: Int = getColumnIndexOrThrow(_stmt, "thumbnailJpeg")
        val _result: MutableList<HistoryEntity> = mutableListOf()
        // step returns false once the rows run out, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: HistoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDescribeText: String
          _tmpDescribeText = _stmt.getText(_columnIndexOfDescribeText)
          val _tmpLongDescription: String?
          if (_stmt.isNull(_columnIndexOfLongDescription)) {
            _tmpLongDescription = null
          } else {
            _tmpLongDescription = _stmt.getText(_columnIndexOfLongDescription)
          }
          val _tmpIsLikelyDecorative: Boolean
          val _tmp: Int
          // Any non-zero value reads back as true; a stored 2, for example, gives true.
          _tmp = _stmt.getLong(_columnIndexOfIsLikelyDecorative).toInt()
          _tmpIsLikelyDecorative = _tmp != 0
          val _tmpDetectedSubjectsJson: String
          _tmpDetectedSubjectsJson = _stmt.getText(_columnIndexOfDetectedSubjectsJson)
          val _tmpComposerKind: String
          _tmpComposerKind = _stmt.getText(_columnIndexOfComposerKind)
          val _tmpLengthPreset: String
          _tmpLengthPreset = _stmt.getText(_columnIndexOfLengthPreset)
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpThumbnailJpeg: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailJpeg)) {
            _tmpThumbnailJpeg = null
          } else {
            _tmpThumbnailJpeg = _stmt.getBlob(_columnIndexOfThumbnailJpeg)
          }
          // The arguments are positional and must follow HistoryEntity's constructor order.
          _item = HistoryEntity(_tmpId,_tmpCreatedAt,_tmpDescribeText,_tmpLongDescription,_tmpIsLikelyDecorative,_tmpDetectedSubjectsJson,_tmpComposerKind,_tmpLengthPreset,_tmpConfidence,_tmpThumbnailJpeg)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<HistoryEntity> {
    val _sql: String = "SELECT * FROM history_items ORDER BY createdAt DESC"
    // The arguments true and false mean a read-only connection without a transaction; the row
    // mapping below matches observeAll's.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDescribeText: Int = getColumnIndexOrThrow(_stmt, "describeText")
        val _columnIndexOfLongDescription: Int = getColumnIndexOrThrow(_stmt, "longDescription")
        val _columnIndexOfIsLikelyDecorative: Int = getColumnIndexOrThrow(_stmt,
            "isLikelyDecorative")
        val _columnIndexOfDetectedSubjectsJson: Int = getColumnIndexOrThrow(_stmt,
            "detectedSubjectsJson")
        val _columnIndexOfComposerKind: Int = getColumnIndexOrThrow(_stmt, "composerKind")
        val _columnIndexOfLengthPreset: Int = getColumnIndexOrThrow(_stmt, "lengthPreset")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfThumbnailJpeg: Int = getColumnIndexOrThrow(_stmt, "thumbnailJpeg")
        val _result: MutableList<HistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HistoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDescribeText: String
          _tmpDescribeText = _stmt.getText(_columnIndexOfDescribeText)
          val _tmpLongDescription: String?
          if (_stmt.isNull(_columnIndexOfLongDescription)) {
            _tmpLongDescription = null
          } else {
            _tmpLongDescription = _stmt.getText(_columnIndexOfLongDescription)
          }
          val _tmpIsLikelyDecorative: Boolean
          val _tmp: Int
          // Same 0/1 decoding as in observeAll: non-zero means true.
          _tmp = _stmt.getLong(_columnIndexOfIsLikelyDecorative).toInt()
          _tmpIsLikelyDecorative = _tmp != 0
          val _tmpDetectedSubjectsJson: String
          _tmpDetectedSubjectsJson = _stmt.getText(_columnIndexOfDetectedSubjectsJson)
          val _tmpComposerKind: String
          _tmpComposerKind = _stmt.getText(_columnIndexOfComposerKind)
          val _tmpLengthPreset: String
          _tmpLengthPreset = _stmt.getText(_columnIndexOfLengthPreset)
          val _tmpConfidence: String
          _tmpConfidence = _stmt.getText(_columnIndexOfConfidence)
          val _tmpThumbnailJpeg: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailJpeg)) {
            _tmpThumbnailJpeg = null
          } else {
            _tmpThumbnailJpeg = _stmt.getBlob(_columnIndexOfThumbnailJpeg)
          }
          _item = HistoryEntity(_tmpId,_tmpCreatedAt,_tmpDescribeText,_tmpLongDescription,_tmpIsLikelyDecorative,_tmpDetectedSubjectsJson,_tmpComposerKind,_tmpLengthPreset,_tmpConfidence,_tmpThumbnailJpeg)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by primary key; an id with no row removes nothing and raises no error.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM history_items WHERE id = ?"
    // use closes the statement after step runs, also on failure.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Binds the id to the single placeholder at index 1.
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Removes every row in one statement inside a transaction; on an empty table it changes nothing.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM history_items"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * HistoryDao uses no type converters; AppDatabase_Impl reads this empty list when it registers
     * converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
