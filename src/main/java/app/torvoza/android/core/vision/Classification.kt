package app.torvoza.android.core.vision

/** One image label and the labeler's confidence in it, from 0 to 1. */
data class Classification(
    val label: String,
    val confidence: Float,
)
