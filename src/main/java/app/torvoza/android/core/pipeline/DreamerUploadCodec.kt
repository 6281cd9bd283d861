package app.torvoza.android.core.pipeline

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import app.torvoza.android.core.models.PipelineError
import app.torvoza.android.core.vision.ImageNormalizer
import app.torvoza.android.core.vision.NormalizedImage

import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Encodes photos into a JPEG upload for the Dreamer gateway.
 */
object DreamerUploadCodec {
    const val JPEG_QUALITY = 88

    /**
     * Produce a JPEG payload. Reuses [normalized]'s upright bitmap when available; otherwise decodes
     * [sourceData] via the normalizer. Throws [DreamerAltTextError.EmptyResponse] if the image cannot be
     * decoded or encoded.
     */
    fun prepare(
        sourceData: ByteArray,
        normalized: NormalizedImage? = null,
    ): DreamerUploadPayload {
        // Reusing the normalized bitmap avoids decoding the source a second time.
        val bitmap = normalized?.bitmap
            ?: decodeUpright(sourceData)
            ?: throw DreamerAltTextError.EmptyResponse
        val bytes = encodeJpeg(bitmap, JPEG_QUALITY)
        // An empty array means the hardware bitmap copy failed.
        if (bytes.isEmpty()) throw DreamerAltTextError.EmptyResponse
        return DreamerUploadPayload(
            bytes = bytes,
            mediaType = "image/jpeg",
        )
    }

    /** Decodes [data] to an upright bitmap, or returns null when it cannot be decoded as an image. */
    private fun decodeUpright(data: ByteArray): Bitmap? = try {
        // Only PipelineError maps to null; any other exception reaches the caller.
        ImageNormalizer.normalize(data).bitmap
    } catch (_: PipelineError) {
        null
    }

    /**
     * Encode [bitmap] as JPEG after compositing it onto a white background. JPEG has no alpha channel, so
     * transparent pixels would otherwise encode as black. Returns an empty array if a hardware bitmap cannot
     * be copied.
     */
    private fun encodeJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        // A software canvas cannot draw a HARDWARE bitmap, so it is first copied to ARGB_8888.
        val mutable = if (bitmap.config == Bitmap.Config.HARDWARE) {
            bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: return ByteArray(0)
        } else {
            bitmap
        }
        // Each side is at least 8 px, and smaller images are stretched, so 3x20 becomes 8x20.
        val width = max(mutable.width, 8)
        val height = max(mutable.height, 8)
        val composited = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(composited)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(mutable, null, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
        try {
            return ByteArrayOutputStream().use { sink ->
                composited.compress(Bitmap.CompressFormat.JPEG, quality, sink)
                sink.toByteArray()
            }
        } finally {
            // Runs even if compress throws; only the composited bitmap, created here, is recycled.
            composited.recycle()
        }
    }
}
