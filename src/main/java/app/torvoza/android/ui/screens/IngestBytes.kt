package app.torvoza.android.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.torvoza.android.AltTextApp
import app.torvoza.android.core.models.AltTextResult
import app.torvoza.android.core.models.LengthPreset
import app.torvoza.android.core.models.PipelineError
import app.torvoza.android.core.pipeline.DreamerGenerationBudget
import app.torvoza.android.core.vision.NormalizedImage
import app.torvoza.android.data.DescribePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes a new photo's bytes into the editor: the running description of the last photo is
 * cancelled, the bytes are normalized off the main thread, and a local description starts. An
 * unreadable or oversized photo only sets errorMessage and leaves the last photo in place.
 */
internal fun ingestBytes(
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    cameraError: MutableState<String?>,
    photoSaveMessage: MutableState<String?>,
    fallbackNote: MutableState<String?>,
    altText: MutableState<String>,
    result: MutableState<AltTextResult?>,
    normalized: MutableState<NormalizedImage?>,
    sourceData: MutableState<ByteArray?>,
    thumbnail: MutableState<Bitmap?>,
    prefs: DescribePreferences.Snapshot,
    app: AltTextApp,
    budget: DreamerGenerationBudget,
    isGenerating: MutableState<Boolean>,
    activeGeneration: MutableState<Job?>,
    generationSource: MutableState<GenerationSource?>,
    selectedPlatform: MutableState<LengthPreset?>,
    dreamerRemaining: MutableIntState,
    bytes: ByteArray,
) {
    activeGeneration.value?.cancel()
    errorMessage.value = null
    cameraError.value = null
    photoSaveMessage.value = null
    fallbackNote.value = null
    activeGeneration.value = scope.launch {
        // Decoding and scaling a full photo stay off the main thread.
        val (image, preview) = try {
            withContext(Dispatchers.Default) { normalizeImage(bytes)?.let { it to thumbnailOf(it.bitmap) } }
        } catch (error: PipelineError) {
            errorMessage.value = error.message
            null
        } ?: return@launch
        sourceData.value = bytes
        normalized.value = image
        thumbnail.value = preview
        result.value = null
        altText.value = ""
        generateOnDevice(
            prefs, app, budget, normalized, isGenerating, activeGeneration, generationSource,
            errorMessage, fallbackNote, selectedPlatform, result, altText, dreamerRemaining,
        )
    }
}

/** A copy at most [maxSide] px on its long side, for the editor's preview and History's rows. */
internal fun thumbnailOf(bitmap: Bitmap, maxSide: Int = 480): Bitmap {
    val scale = maxSide.toFloat() / maxOf(bitmap.width, bitmap.height)
    if (scale >= 1f) return bitmap
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).toInt().coerceAtLeast(1),
        (bitmap.height * scale).toInt().coerceAtLeast(1),
        true,
    )
}
