/*
 * Downloads the on-device model while a downloading flag is raised, then starts on-device
 * generation if the model ended up available and an image is loaded. The Compose state holders
 * passed in are shared with the screen. This function writes only isDownloadingModel itself and
 * passes the rest, with prefs and budget, on to generateOnDevice.
 */
package app.torvoza.android.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.torvoza.android.AltTextApp
import app.torvoza.android.core.models.AltTextResult
import app.torvoza.android.core.models.LengthPreset
import app.torvoza.android.core.pipeline.DeviceModelState
import app.torvoza.android.core.pipeline.DreamerGenerationBudget
import app.torvoza.android.core.vision.NormalizedImage
import app.torvoza.android.data.DescribePreferences
import kotlinx.coroutines.Job

internal suspend fun downloadAndGenerateOnDevice(
    app: AltTextApp,
    isDownloadingModel: MutableState<Boolean>,
    normalized: MutableState<NormalizedImage?>,
    prefs: DescribePreferences.Snapshot,
    budget: DreamerGenerationBudget,
    isGenerating: MutableState<Boolean>,
    activeGeneration: MutableState<Job?>,
    generationSource: MutableState<GenerationSource?>,
    errorMessage: MutableState<String?>,
    fallbackNote: MutableState<String?>,
    selectedPlatform: MutableState<LengthPreset?>,
    result: MutableState<AltTextResult?>,
    altText: MutableState<String>,
    dreamerRemaining: MutableIntState,
) {
    isDownloadingModel.value = true
    try {
        app.deviceModel.download()
    } finally {
        // Clearing the flag in finally keeps it from staying set when download throws or the
        // coroutine is cancelled. In that case the exception also skips generation.
        isDownloadingModel.value = false
    }
    // Generate right away only if the model became usable and an image is loaded.
    if (app.deviceModel.state.value == DeviceModelState.Available && normalized.value != null) {
        // The arguments follow generateOnDevice's own order, with prefs first, not this function's
        // order.
        generateOnDevice(
            prefs, app, budget, normalized, isGenerating, activeGeneration,
            generationSource, errorMessage, fallbackNote, selectedPlatform, result,
            altText, dreamerRemaining
        )
    }
}
