/*
 * Runs one cloud description of the photo's original bytes through
 * PipelineFactory.describeWithDreamer and writes its outcome into the same editor state
 * generateOnDevice uses. It claims activeGeneration with its own Job, marks the source as CLOUD
 * and clears the old error, then fills result, altText and History on success. A
 * DreamerAltTextError or an IOException only sets errorMessage, so the last result and text stay
 * on screen. In finally the busy flag is reset and the remaining cloud count is re-read from the
 * budget.
 */
package app.torvoza.android.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.torvoza.android.AltTextApp
import app.torvoza.android.core.models.AltTextResult
import app.torvoza.android.core.models.LengthPreset
import app.torvoza.android.core.pipeline.DreamerAltTextError
import app.torvoza.android.core.pipeline.DreamerGenerationBudget
import app.torvoza.android.core.pipeline.PipelineFactory
import app.torvoza.android.core.vision.NormalizedImage
import app.torvoza.android.data.DescribePreferences
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * Describes the loaded photo through the cloud gateway, within the daily budget. A refusal or a
 * network failure shows its public message and leaves the last result in place.
 */
internal suspend fun runCloudDescribe(
    app: AltTextApp,
    budget: DreamerGenerationBudget,
    sourceData: MutableState<ByteArray?>,
    normalized: MutableState<NormalizedImage?>,
    isGenerating: MutableState<Boolean>,
    activeGeneration: MutableState<Job?>,
    generationSource: MutableState<GenerationSource?>,
    errorMessage: MutableState<String?>,
    fallbackNote: MutableState<String?>,
    prefs: DescribePreferences.Snapshot,
    selectedPlatform: MutableState<LengthPreset?>,
    result: MutableState<AltTextResult?>,
    altText: MutableState<String>,
    dreamerRemaining: MutableIntState,
) {
    // The upload needs the original bytes, not the normalized image; without them nothing runs and
    // no state changes.
    val bytes = sourceData.value ?: return
    val options = describeOptions(prefs, selectedPlatform)
    val job = currentCoroutineContext()[Job]
    activeGeneration.value = job
    isGenerating.value = true
    generationSource.value = GenerationSource.CLOUD
    errorMessage.value = null
    try {
        // Network work runs on the IO dispatcher. The budget goes into the call, and the
        // normalized image is passed along, possibly null.
        val described = withContext(Dispatchers.IO) {
            PipelineFactory.describeWithDreamer(
                sourceData = bytes,
                options = options,
                dreamerBudget = budget,
                normalized = normalized.value,
            )
        }
        result.value = described
        altText.value = described.outputText
        // A cloud result has no fallback, so any note left from the local run is cleared.
        fallbackNote.value = null
        // The preview comes from the normalized image; if that is null the entry is kept without a
        // thumbnail.
        saveToHistory(app, described, options, normalized.value)
    } catch (error: DreamerAltTextError) {
        // Only DreamerAltTextError and IOException are caught; anything else, cancellation
        // included, passes through finally and leaves this function.
        errorMessage.value = error.userMessage
    } catch (_: IOException) {
        errorMessage.value = DreamerAltTextError.GENERIC_SERVER_ISSUE
    } finally {
        isGenerating.value = false
        // Re-reading the budget after each call updates the count on screen; in the tests one
        // accepted upload takes it from 10 to 9, and a refused one leaves it at 10.
        dreamerRemaining.intValue = budget.remaining()
        // As on the local path, a newer run's Job is left in place.
        if (activeGeneration.value == job) activeGeneration.value = null
    }
}
