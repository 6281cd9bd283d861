/*
 * Exercises the Room history store and DescribePreferences against the application context. The
 * history test uses an in-memory database and closes it in finally, so it closes even when an
 * assertion fails. The preferences test writes every setting through DescribePreferences and reads
 * back the flow's first snapshot. It then overwrites one stored key directly in the shared
 * dataStore to check how an unknown value is read.
 */
package app.torvoza.android.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.torvoza.android.core.models.ImageTypeOverride
import app.torvoza.android.core.models.IncludeOCR
import app.torvoza.android.core.models.LengthPreset
import app.torvoza.android.core.models.LocalBackend
import app.torvoza.android.core.models.Tone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Only the id and createdAt vary between entries, and the two-byte thumbnail lets the test
     * check that the blob round-trips unchanged.
     */
    private fun entry(id: String, createdAt: Long) =
        HistoryEntity(id, createdAt, "Text $id", null, false, "[]", "HEURISTIC", "BRIEF_WAI", "LOW", byteArrayOf(1, 2))

    @Test
    fun historyIsObservedNewestFirstAndDeletes() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        try {
            val dao = db.historyDao()
            dao.insert(entry("a", 1))
            dao.insert(entry("b", 2))
            // Newest createdAt comes first, so b (2) is listed before a (1). getAll uses the same
            // order, so its last() is a.
            assertEquals(listOf("b", "a"), dao.observeAll().first().map { it.id })
            assertEquals(listOf(1.toByte(), 2.toByte()), dao.getAll().last().thumbnailJpeg!!.toList())
            // Deleting by id removes only that row.
            dao.delete("b")
            assertEquals(listOf("a"), dao.getAll().map { it.id })
            dao.clear()
            assertEquals(emptyList<HistoryEntity>(), dao.observeAll().first())
        } finally {
            db.close()
        }
    }

    @Test
    fun preferencesRoundTripAndUnknownValuesFallBack() = runBlocking {
        val prefs = DescribePreferences(context)
        prefs.setLength(LengthPreset.MASTODON)
        prefs.setTone(Tone.LITERARY)
        prefs.setIncludeOCR(IncludeOCR.NEVER)
        prefs.setImageType(ImageTypeOverride.COMPLEX)
        prefs.setCloudDescribeConsent(true)
        prefs.setLocalBackend(LocalBackend.BASIC)
        assertEquals(
            DescribePreferences.Snapshot(LengthPreset.MASTODON, Tone.LITERARY, IncludeOCR.NEVER, ImageTypeOverride.COMPLEX, true, LocalBackend.BASIC),
            prefs.flow.first(),
        )
        // A tone name that matches no Tone value is read back as NEUTRAL, and the flow does not
        // fail.
        context.dataStore.edit { it[stringPreferencesKey("tone")] = "SHOUTY" }
        assertEquals(Tone.NEUTRAL, prefs.flow.first().tone)
    }
}
