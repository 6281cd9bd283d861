/*
 * Bundles image-recognition results and derives judgements from them: whether enough evidence
 * exists, the top labels, whether OCR text is meaningful or dominant, and a coarse colour name.
 * Every derived value is recomputed from the stored fields on each access, so it always matches
 * them; colour naming goes through the companion's nearest-palette lookup.
 */
package app.torvoza.android.core.vision

data class VisionEvidence(
    val classifications: List<Classification> = emptyList(),
    val ocrText: String? = null,
    val ocrConfidence: Float? = null,
    val animals: List<String> = emptyList(),
    val faceCount: Int = 0,
    val saliencyRect: RectFNormalized? = null,
    /** `#RRGGBB` if available. */
    val dominantColorHex: String? = null,
    val kinds: Set<EvidenceKind> = emptySet(),
) {
    val hasMinimumViableEvidence: Boolean
        get() {
            // Only the five listed kinds count, so a set holding just DOMINANT_COLOR yields false.
            if (kinds.isEmpty()) return false
            for (kind in kinds) {
                when (kind) {
                    EvidenceKind.CLASSIFICATION,
                    EvidenceKind.OCR,
                    EvidenceKind.ANIMALS,
                    EvidenceKind.FACES,
                    EvidenceKind.SALIENCY,
                    -> return true
                    else -> {}
                }
            }
            return false
        }

    /**
     * Sorts by confidence, highest first, and keeps at most five; ties keep their input order
     * because the sort is stable.
     */
    val topLabels: List<String>
        get() = classifications.sortedByDescending { it.confidence }.take(5).map { it.label }

    val containsMeaningfulText: Boolean
        get() {
            val text = ocrText ?: return false
            val conf = ocrConfidence ?: return false
            // Both text and confidence must be present; for example "EXIT" at 0.5 passes, while
            // "OK" fails, as does any text at 0.4.
            return text.length >= 3 && conf >= 0.45f
        }

    /** True when the OCR text is long and meaningful. */
    fun isTextDominated(): Boolean {
        val text = ocrText ?: return false
        return text.length >= 30 && containsMeaningfulText
    }

    /** Coarse color name from `dominantColorHex`. */
    val dominantColorName: String?
        get() {
            val hex = dominantColorHex ?: return null
            return colorName(hex)
        }

    companion object {
        // Nearest entry of a coarse named palette by squared RGB distance.
        fun colorName(hex: String): String? {
            val trimmed = hex.trim()
            val h = if (trimmed.startsWith("#")) trimmed.drop(1) else trimmed
            // Accepts only six hex digits after an optional '#', so a three-digit form such as
            // #FFF yields null.
            if (h.length != 6) return null
            val n = h.toIntOrNull(16) ?: return null
            val r = ((n shr 16) and 0xFF).toFloat()
            val g = ((n shr 8) and 0xFF).toFloat()
            val b = (n and 0xFF).toFloat()

            data class Swatch(val name: String, val r: Float, val g: Float, val b: Float)

            val palette = listOf(
                Swatch("black", 20f, 20f, 20f),
                Swatch("white", 240f, 240f, 240f),
                Swatch("gray", 128f, 128f, 128f),
                Swatch("red", 200f, 40f, 40f),
                Swatch("orange", 240f, 140f, 40f),
                Swatch("yellow", 240f, 215f, 70f),
                Swatch("green", 80f, 150f, 70f),
                Swatch("teal", 50f, 160f, 160f),
                Swatch("blue", 50f, 90f, 200f),
                Swatch("purple", 130f, 70f, 180f),
                Swatch("pink", 235f, 140f, 175f),
                Swatch("brown", 125f, 90f, 55f),
            )
            // Example: #FF0000 is nearest to red (55²+40²+40² = 6225) rather than orange (21425);
            // when distances are equal, the earlier palette entry wins.
            return palette.minByOrNull {
                val dr = it.r - r
                val dg = it.g - g
                val db = it.b - b
                dr * dr + dg * dg + db * db
            }?.name
        }
    }
}
