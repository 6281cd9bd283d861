/*
 * Covers two local parts of the cloud describe client: decoding a response body into
 * DreamerAltTextResult, and the daily generation budget. The budget is kept in SharedPreferences
 * and reads the time from an injected clock, so the test can move between days without waiting.
 */
package app.torvoza.android.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.torvoza.android.core.pipeline.DreamerAltTextClient
import app.torvoza.android.core.pipeline.DreamerAltTextError
import app.torvoza.android.core.pipeline.DreamerAltTextResult
import app.torvoza.android.core.pipeline.DreamerGenerationBudget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DreamerTest {
    private fun decode(json: String) = DreamerAltTextClient.decodeResponse(json.toByteArray())

    @Test
    fun responseTakesDescriptionThenAltTextTrimmed() {
        // A non-blank description wins over alt_text. The chosen text and the model are trimmed,
        // and a blank model becomes null. Blank fields and a body that is not JSON both raise
        // EmptyResponse.
        assertEquals(DreamerAltTextResult("A dog", "m1"), decode("""{"description":" A dog ","alt_text":"x","model":"m1"}"""))
        assertEquals(DreamerAltTextResult("A cat", null), decode("""{"description":"  ","alt_text":"A cat","model":" "}"""))
        assertThrows(DreamerAltTextError.EmptyResponse::class.java) { decode("""{"description":"","alt_text":" "}""") }
        assertThrows(DreamerAltTextError.EmptyResponse::class.java) { decode("<html>502</html>") }
    }

    @Test
    fun budgetRunsOutAndStartsAgainNextDay() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("budget-test", Context.MODE_PRIVATE)
        // nowMs reads this variable, so adding 24 hours below moves the budget into the next day.
        var now = 1_800_000_000_000L
        val budget = DreamerGenerationBudget(prefs, nowMs = { now })
        repeat(DreamerGenerationBudget.DAILY_LIMIT) { budget.record() }
        assertTrue(budget.isExhausted)
        // A negative record leaves usedToday at DAILY_LIMIT instead of lowering it.
        budget.record(-3)
        assertEquals(DreamerGenerationBudget.DAILY_LIMIT, budget.usedToday())
        now += 24 * 60 * 60 * 1000L
        assertFalse(budget.isExhausted)
        assertEquals(DreamerGenerationBudget.DAILY_LIMIT, budget.remaining())
        budget.record()
        assertEquals(1, budget.usedToday())
        // deviceID gives the same value on repeated calls.
        assertEquals(budget.deviceID(), budget.deviceID())
    }
}
