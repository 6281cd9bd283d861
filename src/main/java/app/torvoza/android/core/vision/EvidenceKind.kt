package app.torvoza.android.core.vision

/** The kinds of evidence VisionRecon found for one image. */
enum class EvidenceKind {
    CLASSIFICATION,
    OCR,
    ANIMALS,
    FACES,
    SALIENCY,
    DOMINANT_COLOR,
}
