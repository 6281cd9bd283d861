/*
 * Supplies the concrete Room wiring for AppDatabase: how to create, drop and check the
 * history_items table, which table change notifications watch, and which HistoryDao it hands out.
 * Room calls the open delegate's hooks as connections are created, migrated and opened. onOpen
 * starts the invalidation tracker that createInvalidationTracker built. historyDao builds one
 * HistoryDao_Impl on first use and shares it with every caller.
 */
package app.torvoza.android.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL_NOT_ALLOWED_IN_INLINE_VALUE_CLASS_WARNING",
    "REMOVAL_NOT_ALLOWED_IN_INLINE_VALUE_CLASS_WARNING")
internal class AppDatabase_Impl : AppDatabase() {
  /**
   * Built lazily on the first historyDao call, so every caller gets the same HistoryDao_Impl bound
   * to this database.
   */
  private val _historyDao: Lazy<HistoryDao> = lazy {
    HistoryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Passes schema version 1, matching the @Database version, plus two hash strings; the first is
    // the value that createAllTables records in room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "40d77aa8464dac13e6228627ba967c0d", "a109fd1777b5837d477106a0935f2cae") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types and NOT NULL flags here must agree with the expected TableInfo in
        // onValidateSchema, or validation reports a mismatch.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `history_items` (`id` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `describeText` TEXT NOT NULL, `longDescription` TEXT, `isLikelyDecorative` INTEGER NOT NULL, `detectedSubjectsJson` TEXT NOT NULL, `composerKind` TEXT NOT NULL, `lengthPreset` TEXT NOT NULL, `confidence` TEXT NOT NULL, `thumbnailJpeg` BLOB, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps room_master_table at one row for this id however often
        // createAllTables runs.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '40d77aa8464dac13e6228627ba967c0d')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `history_items`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection, which observeAll's Flow relies on to query
        // again after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears any full-text-search sync triggers before migration steps run.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Each Column takes a name, an SQL type, a not-null flag and a primary-key position; id
        // has position 1 and every other column 0, so id alone forms the key.
        val _columnsHistoryItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHistoryItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsHistoryItems.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsHistoryItems.put("describeText", TableInfo.Column("describeText", "TEXT", true, 0,
            null, 1))
        _columnsHistoryItems.put("longDescription", TableInfo.Column("longDescription", "TEXT",
            false, 0, null, 1))
        _columnsHistoryItems.put("isLikelyDecorative", TableInfo.Column("isLikelyDecorative",
            "INTEGER", true, 0, null, 1))
        _columnsHistoryItems.put("detectedSubjectsJson", TableInfo.Column("detectedSubjectsJson",
            "TEXT", true, 0, null, 1))
        _columnsHistoryItems.put("composerKind", TableInfo.Column("composerKind", "TEXT", true, 0,
            null, 1))
        _columnsHistoryItems.put("lengthPreset", TableInfo.Column("lengthPreset", "TEXT", true, 0,
            null, 1))
        _columnsHistoryItems.put("confidence", TableInfo.Column("confidence", "TEXT", true, 0,
            null, 1))
        _columnsHistoryItems.put("thumbnailJpeg", TableInfo.Column("thumbnailJpeg", "BLOB", false,
            0, null, 1))
        // history_items has no foreign keys or indices, so both expected sets stay empty and the
        // live table must have none either to compare equal.
        val _foreignKeysHistoryItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHistoryItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHistoryItems: TableInfo = TableInfo("history_items", _columnsHistoryItems,
            _foreignKeysHistoryItems, _indicesHistoryItems)
        // Reads the live table's shape from SQLite so it can be compared with the expected one.
        val _existingHistoryItems: TableInfo = read(connection, "history_items")
        // Any difference, such as longDescription becoming NOT NULL, fails validation and puts
        // both shapes in the message.
        if (!_infoHistoryItems.equals(_existingHistoryItems)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |history_items(app.torvoza.android.data.HistoryEntity).
              | Expected:
              |""".trimMargin() + _infoHistoryItems + """
              |
              | Found:
              |""".trimMargin() + _existingHistoryItems)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // There are no shadow tables or views, so the tracker watches history_items alone.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "history_items")
  }

  public override fun clearAllTables() {
    // Empties history_items; the false argument marks the database as having no foreign keys.
    super.performClear(false, "history_items")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // HistoryDao needs no type converters, so its entry is an empty list.
    _typeConvertersMap.put(HistoryDao::class, HistoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Version 1 has no auto-migrations, so both the spec set and the migration list below are empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun historyDao(): HistoryDao = _historyDao.value
}
