/*
 * Three-way policy for copying text found in an image into the alt. Each case supplies a display
 * label and an imperative guidance sentence describing how image text is treated.
 */
package app.torvoza.android.core.models

enum class IncludeOCR {
    ALWAYS,
    WHEN_MEANINGFUL,
    NEVER,
    ;

    val label: String
        get() = when (this) {
            ALWAYS -> "Always"
            WHEN_MEANINGFUL -> "When meaningful"
            NEVER -> "Never"
        }

    val guidanceLine: String
        get() = when (this) {
            ALWAYS -> "If the image contains text, copy it verbatim into the alt."
            WHEN_MEANINGFUL -> "If the image contains text that carries meaning, copy it into the alt."
            NEVER -> "Do not copy any image text into the alt."
        }
}
