/*
 * Bundles alt-text generation settings; defaults choose detailed WAI length, neutral tone,
 * meaningful-text OCR and automatic image type.
 */
package app.torvoza.android.core.models

data class AltTextOptions(
    val lengthPreset: LengthPreset = LengthPreset.DETAILED_WAI,
    val tone: Tone = Tone.NEUTRAL,
    val includeOCR: IncludeOCR = IncludeOCR.WHEN_MEANINGFUL,
    val imageTypeOverride: ImageTypeOverride = ImageTypeOverride.AUTO,
)
