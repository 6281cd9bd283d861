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

/** Runs on-device generation for the current image, leaving the trailing options at their defaults. */
suspend fun generateOnDeviceAction(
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
) = generateOnDevice(
    prefs,
    app,
    budget,
    normalized,
    isGenerating,
    activeGeneration,
    generationSource,
    errorMessage,
    fallbackNote,
    selectedPlatform,
    result,
    altText,
    dreamerRemaining,
)
