/*
 * Runs ML Kit image labelling, text recognition and face detection concurrently on one bitmap,
 * adds a local average-colour pass, and folds everything into a VisionEvidence whose kinds set
 * records which sources produced something. Each engine call goes through runVisionAttempt, so a
 * timeout or error becomes an empty result rather than failing the whole run, while cancellation
 * still propagates.
 */
package app.torvoza.android.core.vision

import android.graphics.Bitmap
import android.graphics.Color
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

private const val VISION_OPERATION_TIMEOUT_MILLIS = 6_000L

internal suspend fun <T> runVisionAttempt(
    timeoutMillis: Long = VISION_OPERATION_TIMEOUT_MILLIS,
    fallback: T,
    attempt: suspend () -> T,
): T =
    try {
        // The fallback is used both when the time limit passes and when the attempt itself returns
        // null.
        withTimeoutOrNull(timeoutMillis) { attempt() } ?: fallback
    } catch (error: CancellationException) {
        // Rethrown so that cancelling the caller's coroutine is not swallowed into a fallback
        // value.
        throw error
    } catch (error: Exception) {
        // Any failure other than cancellation yields the fallback.
        fallback
    }

/**
 * On-device ML Kit recognition. Each engine runs through [runVisionAttempt] with a
 * fallback value (empty/null/0), and its client is always closed afterwards.
 */
object VisionRecon {

    suspend fun run(image: NormalizedImage): VisionEvidence = coroutineScope {
        val input = InputImage.fromBitmap(image.bitmap, 0)
        // All three engines start together inside coroutineScope, so run returns only after every
        // one finishes, each within its own six-second limit.
        val classLabels = async { runLabels(input) }
        val ocr = async { runOcr(input) }
        val faceCount = async { runFaces(input) }

        val labels = classLabels.await()
        val ocrPair = ocr.await()
        val faces = faceCount.await()
        val dominant = dominantColorHex(image.bitmap)
        // A fixed central box covering the middle half of each axis, set whenever labels or faces
        // were found.
        val saliency = if (labels.isNotEmpty() || faces > 0) RectFNormalized(0.25f, 0.25f, 0.75f, 0.75f) else null
        // Animal names come from lowercased label text by substring match against animalHints; for
        // example, labels Pet and Dog give [dog, pet].
        val animals = labels.map { it.label.lowercase(Locale.ROOT) }
            .filter { lower -> animalHints.any { hint -> lower.contains(hint) } }
            .distinct().sorted()

        val available = buildSet {
            if (labels.isNotEmpty()) add(EvidenceKind.CLASSIFICATION)
            if (!ocrPair.first.isNullOrBlank()) add(EvidenceKind.OCR)
            if (animals.isNotEmpty()) add(EvidenceKind.ANIMALS)
            if (faces > 0) add(EvidenceKind.FACES)
            if (dominant != null) add(EvidenceKind.DOMINANT_COLOR)
            if (labels.isNotEmpty() || faces > 0) add(EvidenceKind.SALIENCY)
        }

        VisionEvidence(
            classifications = labels,
            ocrText = ocrPair.first,
            ocrConfidence = ocrPair.second,
            animals = animals,
            faceCount = faces.coerceAtMost(12),
            saliencyRect = saliency,
            dominantColorHex = dominant,
            kinds = available,
        )
    }

    private suspend fun runLabels(input: InputImage): List<Classification> {
        val labeler = ImageLabeling.getClient(
            ImageLabelerOptions.Builder().setConfidenceThreshold(0.3f).build(),
        )
        return try {
            runVisionAttempt(fallback = emptyList()) {
                // The labeler already drops labels below 0.3 confidence; of the rest, the five
                // most confident are kept.
                labeler.process(input).await().sortedByDescending { it.confidence }.take(5)
                    .map { Classification(it.text, it.confidence) }
            }
        } finally {
            // Closing in finally releases the client after success, fallback or cancellation
            // alike.
            labeler.close()
        }
    }

    private suspend fun runOcr(input: InputImage): Pair<String?, Float?> {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        return try {
            runVisionAttempt<Pair<String?, Float?>>(fallback = null to null) {
                val text = recognizer.process(input).await().text.trim()
                // Non-empty text gets a fixed confidence of 0.85, which clears VisionEvidence's
                // 0.45 threshold, so text length alone decides meaningfulness.
                if (text.isEmpty()) null to null else text to 0.85f
            }
        } finally {
            recognizer.close()
        }
    }

    private suspend fun runFaces(input: InputImage): Int {
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .build()
        val detector = FaceDetection.getClient(options)
        return try {
            runVisionAttempt(fallback = 0) { detector.process(input).await().size }
        } finally {
            detector.close()
        }
    }

    private fun dominantColorHex(bitmap: Bitmap): String? {
        // Larger images are squeezed to 64×64 regardless of aspect ratio, and then every second
        // pixel in each direction is sampled: 32×32 = 1024 samples, while a 10×5 bitmap gives 5×3
        // = 15.
        val scaled = if (bitmap.width > 64 || bitmap.height > 64) Bitmap.createScaledBitmap(bitmap, 64, 64, true) else bitmap
        val w = scaled.width
        val h = scaled.height
        var r = 0L; var g = 0L; var b = 0L
        var n = 0L
        for (y in 0 until h step 2) for (x in 0 until w step 2) {
            val c = scaled.getPixel(x, y)
            r += Color.red(c); g += Color.green(c); b += Color.blue(c); n++
        }
        // Only the scaled copy is recycled; the caller's bitmap is left untouched.
        if (scaled != bitmap) scaled.recycle()
        if (n == 0L) return null
        // Channel averages use integer division and are truncated, e.g. a red sum of 1000 over 3
        // samples gives 333.
        return "#%02X%02X%02X".format((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
    }

    private val animalHints = setOf(
        "cat", "dog", "bird", "horse", "cow", "sheep", "elephant", "bear", "zebra",
        "giraffe", "animal", "pet", "wildlife", "puppy", "kitten", "duck", "fish",
        "rabbit", "hamster", "fox", "deer", "lion", "tiger", "panda", "monkey",
        "penguin", "owl", "eagle", "parrot", "snake", "turtle", "frog", "insect",
        "butterfly", "bee", "spider",
    )
}
