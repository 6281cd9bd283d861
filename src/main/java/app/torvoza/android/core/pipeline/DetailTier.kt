/*
 * Maps a character cap to a detail tier.
 */
package app.torvoza.android.core.pipeline

enum class DetailTier {
    TERSE,
    STANDARD,
    DETAILED,
    EXTENDED;

    companion object {
        /**
         * Bounds are inclusive: 150 gives TERSE, 151 gives STANDARD, and 1201 gives EXTENDED.
         */
        fun fromCap(cap: Int): DetailTier = when {
            cap <= 150 -> TERSE
            cap <= 600 -> STANDARD
            cap <= 1200 -> DETAILED
            else -> EXTENDED
        }
    }
}
