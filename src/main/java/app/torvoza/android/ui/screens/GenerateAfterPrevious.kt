/*
 * Runs an on-device generation only after any earlier generation job has finished. It then passes
 * every shared state holder straight to generateOnDevice.
 */
package app.torvoza.android.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.torvoza.android.AltTextApp
import app.torvoza.android.core.models.AltTextResult
import app.torvoza.android.core.models.LengthPreset
import app.torvoza.android.core.pipeline.DreamerGenerationBudget
import app.torvoza.android.core.vision.NormalizedImage
import app.torvoza.android.data.DescribePreferences

import kotlinx.coroutines.Job

internal suspend fun generateAfterPrevious(
    previous: Job?,
    prefs: DescribePreferences.Snapshot,
    app: AltTextApp,
    budget: DreamerGenerationBudget,
    normalized: MutableState<NormalizedImage?>,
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
    // Null means there is nothing to wait for. Otherwise suspend until the earlier job completes,
    // whether it finished or was cancelled, so its writes to result, altText and the other shared
    // states cannot interleave with this run's.
    previous?.join()
    // The note string and the trailing true are fixed for this path, unlike other generateOnDevice
    // callers, which can choose their own.
    generateOnDevice(
        prefs, app, budget, normalized, isGenerating, activeGeneration, generationSource, errorMessage,
        fallbackNote, selectedPlatform, result, altText, dreamerRemaining, "Using basic Vision, as requested.",
        true,
    )
}
