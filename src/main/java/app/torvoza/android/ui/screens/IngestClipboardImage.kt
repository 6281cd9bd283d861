/*
 * Handles a pasted clipboard image from a content URI. Reading happens on the IO dispatcher. On
 * success, everything else in the paste flow is left to ingestBytes, which gets every state holder
 * unchanged plus the bytes. On failure, only an error message is set.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

// Paste: read the clipboard image's bytes off the main thread, then hand them to ingestBytes.
internal suspend fun ingestClipboardImage(
    context: Context,
    uri: Uri,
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
) {
    // withContext switches back to the caller's dispatcher once the read returns, so the state
    // writes below happen there and not on an IO thread.
    val bytes = withContext(Dispatchers.IO) { readImageBytes(context, uri) }
    // Null covers both a thrown read error and a provider that opens no stream. An empty array is
    // not null and goes on to ingestBytes.
    if (bytes == null) {
        errorMessage.value = "The clipboard image could not be read. Copy it again, then Paste."
        // Returning early leaves the image, thumbnail and result from the previous paste
        // untouched.
        return
    }
    ingestBytes(
        scope, errorMessage, cameraError, photoSaveMessage, fallbackNote,
        altText, result, normalized, sourceData, thumbnail, prefs, app, budget,
        isGenerating, activeGeneration, generationSource, selectedPlatform, dreamerRemaining, bytes,
    )
}
