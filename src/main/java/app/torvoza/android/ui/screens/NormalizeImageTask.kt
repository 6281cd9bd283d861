package app.torvoza.android.ui.screens

import app.torvoza.android.core.vision.ImageNormalizer
import app.torvoza.android.core.vision.NormalizedImage

/** Normalizes the raw image bytes for the generation pipeline. */
suspend fun normalizeImage(bytes: ByteArray): NormalizedImage? =
    ImageNormalizer.normalize(bytes)
