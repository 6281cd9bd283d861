/*
 * Records the user's consent to cloud description, then runs the cloud describe with the same
 * image, budget and screen state it was given. Consent is saved before the describe starts, so it
 * stays stored even if runCloudDescribe later fails or is cancelled.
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

internal suspend fun grantCloudConsentAndDescribe(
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
    // The describe starts only after this suspending call returns. If it throws, no describe runs.
    app.preferences.setCloudDescribeConsent(true)
    // Every parameter is forwarded unchanged, in this function's own order.
    runCloudDescribe(
        app, budget, sourceData, normalized, isGenerating, activeGeneration,
        generationSource, errorMessage, fallbackNote, prefs, selectedPlatform,
        result, altText, dreamerRemaining
    )
}
