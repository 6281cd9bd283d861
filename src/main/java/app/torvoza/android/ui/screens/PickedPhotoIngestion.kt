/*
 * Reads a picked photo's bytes from its Uri on the IO dispatcher. If that yields data, it forwards
 * the bytes with all the editor's state holders to ingestBytes; otherwise it only sets an error
 * message. The long parameter list is passed through unchanged, so the caller owns every holder
 * and this function creates none.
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

internal suspend fun pickedPhotoIngestion(
    context: Context,
    uri: Uri,
    errorMessage: MutableState<String?>,
    scope: CoroutineScope,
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
    dreamerRemaining: MutableIntState
) {
    // Runs on Dispatchers.IO so the read does not block the calling dispatcher; execution resumes
    // on the caller's context afterward.
    val bytes = withContext(Dispatchers.IO) { readPickedUriBytes(context, uri) }
    if (bytes == null) {
        // Only errorMessage changes here; cameraError, photoSaveMessage and the previous draft are
        // left as they were.
        errorMessage.value = "That photo could not be opened. Choose another one."
    } else {
        ingestBytes(scope, errorMessage, cameraError, photoSaveMessage, fallbackNote, altText, result, normalized, sourceData, thumbnail, prefs, app, budget, isGenerating, activeGeneration, generationSource, selectedPlatform, dreamerRemaining, bytes)
    }
}
