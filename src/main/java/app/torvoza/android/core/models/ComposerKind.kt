/*
 * Names which engine produced a description, mapping each kind to a full label and a shorter chip
 * label. Every kind except HEURISTIC counts as generated prose.
 */
package app.torvoza.android.core.models

enum class ComposerKind {
    DEVICE_MODEL,
    GEMMA,
    HEURISTIC,
    REMOTE,
    ;

    val label: String
        get() = when (this) {
            REMOTE -> "Cloud description"
            DEVICE_MODEL -> "Enhanced local description"
            GEMMA -> "Gemma offline description"
            HEURISTIC -> "Local Vision description"
        }

    /**
     * Only HEURISTIC is excluded, so any kind added later counts as prose unless this check
     * changes.
     */
    val isGeneratedProse: Boolean
        get() = this != HEURISTIC

    val chipLabel: String
        get() = when (this) {
            REMOTE -> "Cloud"
            DEVICE_MODEL -> "Enhanced local"
            GEMMA -> "Gemma · offline"
            HEURISTIC -> "Local Vision"
        }
}
