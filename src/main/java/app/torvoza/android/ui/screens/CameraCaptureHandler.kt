/*
 * Turns a finished camera capture into alt-text generation. It reads the photo bytes from the
 * capture file, with a content-URI read as the fallback lambda, and passes non-empty bytes and all
 * the screen's state holders to ingestBytes. When nothing usable is read, it sets only
 * cameraError.
 */
package app.torvoza.android.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.torvoza.android.AltTextApp
import app.torvoza.android.core.models.AltTextResult
import app.torvoza.android.core.models.LengthPreset
import app.torvoza.android.core.pipeline.DreamerGenerationBudget
import app.torvoza.android.core.vision.NormalizedImage
import app.torvoza.android.data.DescribePreferences

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Reads the captured photo, falling back to reading the content URI off the main thread,
 * then feeds the bytes into the standard ingestBytes pipeline. Empty or missing bytes
 * show the capture-failed message instead.
 */
suspend fun cameraCaptureHandler(
    captureFile: File,
    cameraCaptureFailedMessage: String,
    context: Context,
    uri: Uri,
    cameraError: MutableState<String?>,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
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
) {
    // The lambda is passed unevaluated, so the URI is read only if readCapturedPhoto calls it.
    // readUriBytesAsync runs the read on Dispatchers.IO and gives null if the URI can't be opened
    // or read.
    val bytes = readCapturedPhoto(captureFile) { readUriBytesAsync(context, uri) }
    // A zero-length array is handled like null, so an empty capture never reaches ingestBytes.
    if (bytes != null && bytes.isNotEmpty()) {
        // Each state holder is passed by name. cameraError also goes to ingestBytes, while the
        // capture file and URI stay in this function.
        ingestBytes(
            scope = scope,
            bytes = bytes,
            errorMessage = errorMessage,
            cameraError = cameraError,
            photoSaveMessage = photoSaveMessage,
            fallbackNote = fallbackNote,
            altText = altText,
            result = result,
            normalized = normalized,
            sourceData = sourceData,
            thumbnail = thumbnail,
            prefs = prefs,
            app = app,
            budget = budget,
            isGenerating = isGenerating,
            activeGeneration = activeGeneration,
            generationSource = generationSource,
            selectedPlatform = selectedPlatform,
            dreamerRemaining = dreamerRemaining,
        )
    } else {
        // Only cameraError changes here. errorMessage, result and any earlier image state keep
        // their previous values.
        cameraError.value = cameraCaptureFailedMessage
    }
}
