package app.torvoza.android.core.vision

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import app.torvoza.android.core.models.PipelineError
import java.io.ByteArrayInputStream

/**
 * Decodes photo bytes into an upright bitmap, applying the EXIF orientation a camera wrote.
 */
object ImageNormalizer {
    /** 50 MB, the limit PipelineError.ImageTooLarge names. */
    const val MAX_BYTES = 50 * 1_048_576

    fun normalize(bytes: ByteArray): NormalizedImage {
        if (bytes.size > MAX_BYTES) throw PipelineError.ImageTooLarge(bytes.size)
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw PipelineError.ImageUnreadable
        // Formats without EXIF (PNG, GIF) read as ORIENTATION_UNDEFINED and stay as decoded.
        val orientation = runCatching {
            ExifInterface(ByteArrayInputStream(bytes))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f, 1f) }
            else -> return NormalizedImage(decoded)
        }
        val upright = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        if (upright != decoded) decoded.recycle()
        return NormalizedImage(upright)
    }
}
