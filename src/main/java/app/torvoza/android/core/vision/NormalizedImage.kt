package app.torvoza.android.core.vision

import android.graphics.Bitmap

/** A decoded photo, turned upright, that every describer reads. */
data class NormalizedImage(val bitmap: Bitmap)
