/*
 * Tracks a daily generation count in shared preferences as today's local-midnight timestamp plus a
 * count; usedToday treats a different stored day as zero. record stamps today with the new total,
 * remaining and isExhausted derive from it, and deviceID lazily creates and persists a random
 * UUID.
 */
package app.torvoza.android.core.pipeline

import android.content.Context
import android.content.SharedPreferences

import java.util.Calendar
import java.util.UUID
import kotlin.math.max

/**
 * Client-side daily generation limiter for the Dreamer alt-text path.
 */
class DreamerGenerationBudget(
    private val prefs: SharedPreferences,
    val limit: Int = DAILY_LIMIT,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    fun usedToday(): Int {
        val day = prefs.getLong(DAY_KEY, -1L)
        // A count saved on an earlier day, or no day at all (-1), reads as zero, which resets
        // usage at local midnight.
        if (day != todayStartMs()) {
            return 0
        }
        return prefs.getInt(COUNT_KEY, 0)
    }

    // Clamped at zero, so with limit 10 and 12 recorded this yields 0, not -2.
    fun remaining(): Int = max(0, limit - usedToday())

    val isExhausted: Boolean
        get() = remaining() == 0

    fun record(count: Int = 1) {
        if (count <= 0) return
        // After midnight this restarts from zero, so 5 stored yesterday plus record(2) saves 2.
        val updatedCount = usedToday() + count
        prefs.edit()
            .putLong(DAY_KEY, todayStartMs())
            .putInt(COUNT_KEY, updatedCount)
            .apply()
    }

    fun deviceID(): String {
        val current = prefs.getString(DEVICE_ID_KEY, null)
        if (!current.isNullOrBlank()) {
            return current
        }
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(DEVICE_ID_KEY, created).apply()
        return created
    }

    private fun todayStartMs(): Long {
        return Calendar.getInstance().apply {
            // Truncates the injected clock to local midnight, the day value compared in usedToday.
            timeInMillis = nowMs()
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    companion object {
        private const val PREFS_NAME = "dreamer_budget"
        private const val DAY_KEY = "dreamerAltGenerationDay"
        private const val COUNT_KEY = "dreamerAltGenerationCount"
        private const val DEVICE_ID_KEY = "dreamerAltAnonymousDeviceID"
        const val DAILY_LIMIT = 10

        fun create(context: Context): DreamerGenerationBudget {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return DreamerGenerationBudget(prefs)
        }
    }
}
