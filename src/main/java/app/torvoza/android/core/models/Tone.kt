/*
 * Writing tones, each with a display label and a line of prompt guidance; both come from
 * exhaustive when expressions, so a new constant needs a branch in each.
 */
package app.torvoza.android.core.models

enum class Tone {
    NEUTRAL,
    DESCRIPTIVE,
    LITERARY;

    val label: String
        get() = when (this) {
            NEUTRAL -> "Neutral"
            DESCRIPTIVE -> "Descriptive"
            LITERARY -> "Literary"
        }

    val systemPromptLine: String
        get() = when (this) {
            NEUTRAL -> "Plain, factual prose. No metaphor."
            DESCRIPTIVE -> "Concrete and detailed. Names colors, materials, spatial relationships."
            LITERARY -> "Evocative and concise. Permits one figurative move per description."
        }
}
