/*
 * Carries one generated alt text with optional long description, extracted text, subjects and
 * notes; composerKind has no default, so every caller must supply it.
 */
package app.torvoza.android.core.models

data class AltTextResult(
    val outputText: String,
    val longDescription: String? = null,
    val isLikelyDecorative: Boolean = false,
    val containsText: Boolean = false,
    val extractedText: String? = null,
    val detectedSubjects: List<String> = emptyList(),
    val confidence: Confidence = Confidence.MEDIUM,
    val standardsNotes: List<StandardsNote> = emptyList(),
    val composerKind: ComposerKind,
)
