/*
 * Runs one on-device description of the loaded photo and writes its outcome into the editor's
 * shared MutableStates, then keeps it in History. generateOnDevice stores its own coroutine Job in
 * activeGeneration so a newer photo can cancel it, runs PipelineFactory.describe on
 * Dispatchers.Default, and always resets isGenerating and refreshes dreamerRemaining in finally.
 * describeOptions builds the options shared with the cloud path, fallbackReason explains why basic
 * Vision wrote the text in place of a model, and saveToHistory, which runCloudDescribe also calls,
 * stores a small JPEG preview with each result.
 */
package app.torvoza.android.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.torvoza.android.AltTextApp
import app.torvoza.android.core.models.AltTextOptions
import app.torvoza.android.core.models.AltTextResult
import app.torvoza.android.core.models.ComposerKind
import app.torvoza.android.core.models.LengthPreset
import app.torvoza.android.core.models.LocalBackend
import app.torvoza.android.core.pipeline.DeviceModelRuntime
import app.torvoza.android.core.pipeline.DeviceModelState
import app.torvoza.android.core.pipeline.DreamerGenerationBudget
import app.torvoza.android.core.pipeline.PipelineFactory
import app.torvoza.android.core.vision.NormalizedImage
import app.torvoza.android.data.DescribePreferences
import app.torvoza.android.data.HistoryEntity
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Describes the loaded photo on the device with the engine prefs.localBackend names, or with
 * basic Vision alone when [basicVisionOnly] is set. A result from basic Vision where a model was
 * asked for carries a fallbackNote saying why; [requestedNote] replaces that note. The result is
 * saved to History.
 */
internal suspend fun generateOnDevice(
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
    requestedNote: String? = null,
    basicVisionOnly: Boolean = false,
) {
    // With no normalized photo nothing runs and no state is touched, so isGenerating and
    // errorMessage keep their earlier values.
    val image = normalized.value ?: return
    val options = describeOptions(prefs, selectedPlatform)
    // Gemma is only asked once its model is installed; before that basic Vision writes alone.
    val runtime: DeviceModelRuntime? = when {
        // basicVisionOnly wins over the stored backend, so no model runtime is passed even when
        // one is installed.
        basicVisionOnly -> null
        // SYSTEM hands over app.deviceModel without checking its state, unlike the GEMMA branch,
        // which passes null until the model reports installed.
        prefs.localBackend == LocalBackend.SYSTEM -> app.deviceModel
        prefs.localBackend == LocalBackend.GEMMA -> app.gemma.takeIf { it.state.value.installed }
        else -> null
    }
    // The current coroutine's Job is published so ingestBytes can cancel this run when a new photo
    // arrives; it is null if the calling context carries no Job.
    val job = currentCoroutineContext()[Job]
    activeGeneration.value = job
    isGenerating.value = true
    generationSource.value = GenerationSource.ON_DEVICE
    errorMessage.value = null
    try {
        // The pipeline runs off the main thread; the state writes below happen only after
        // withContext returns a result.
        val described = withContext(Dispatchers.Default) { PipelineFactory.describe(image, options, runtime) }
        result.value = described
        altText.value = described.outputText
        // Order matters here: requestedNote beats everything, then no note when no model was asked
        // or a non-HEURISTIC composer wrote the text, else fallbackReason. Example: GEMMA not
        // installed gives runtime null, and a HEURISTIC result then yields the "Gemma is not set
        // up yet" note.
        fallbackNote.value = requestedNote ?: when {
            basicVisionOnly || prefs.localBackend == LocalBackend.BASIC -> null
            described.composerKind != ComposerKind.HEURISTIC -> null
            else -> fallbackReason(app, prefs.localBackend, runtime)
        }
        // The History insert is inside try, so if it throws, the error shows in errorMessage even
        // though result and altText are already set.
        saveToHistory(app, described, options, image)
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown before the general catch, otherwise a cancelled run would show
        // as an error message.
        throw cancellation
    } catch (error: Exception) {
        // An exception with a null message still gets readable text.
        errorMessage.value = error.message ?: "This photo could not be described. Try another one."
    } finally {
        // finally also runs on cancellation, so the busy flag never stays set after this run ends.
        isGenerating.value = false
        // The remaining cloud count is re-read after every run, local ones included.
        dreamerRemaining.intValue = budget.remaining()
        // Only this run's own Job is cleared; if a newer run already replaced it, that Job stays
        // so it can still be cancelled.
        if (activeGeneration.value == job) activeGeneration.value = null
    }
}

/** The editor's options: the chosen platform length wins over the stored default. */
internal fun describeOptions(
    prefs: DescribePreferences.Snapshot,
    selectedPlatform: MutableState<LengthPreset?>,
): AltTextOptions = AltTextOptions(
    lengthPreset = selectedPlatform.value ?: prefs.lengthPreset,
    tone = prefs.tone,
    includeOCR = prefs.includeOCR,
    imageTypeOverride = prefs.imageTypeOverride,
)

/**
 * Only reached when a model was asked and the result is HEURISTIC. For GEMMA a null runtime means
 * the model was not installed; an installed model that gave nothing shows its state message, or a
 * default when that message is blank.
 */
private fun fallbackReason(app: AltTextApp, backend: LocalBackend, runtime: DeviceModelRuntime?): String {
    if (backend == LocalBackend.GEMMA) {
        return if (runtime == null) "Gemma is not set up yet, so basic Vision wrote this description."
        else app.gemma.state.value.message.ifBlank { "Gemma gave no description, so basic Vision wrote this one." }
    }
    // Any non-GEMMA backend reaching here reads the system model's state; a Failed state shows its
    // own message unchanged.
    return when (val state = app.deviceModel.state.value) {
        is DeviceModelState.Failed -> state.message
        DeviceModelState.Downloadable ->
            "The device model is not downloaded yet, so basic Vision wrote this description. Download it to use it."
        DeviceModelState.Unavailable -> "This phone has no system model, so basic Vision wrote this description."
        else -> "The device model gave no description, so basic Vision wrote this one."
    }
}

/** Keeps a result in History with a small JPEG of its photo. */
internal suspend fun saveToHistory(
    app: AltTextApp,
    described: AltTextResult,
    options: AltTextOptions,
    image: NormalizedImage?,
) {
    // A null image stores no thumbnail, so the History row is kept without a preview.
    val thumbnailJpeg = image?.let {
        withContext(Dispatchers.Default) {
            // Scaling and compression run off the main thread; a 4000×3000 photo becomes 160×120
            // and is encoded as JPEG at quality 80, and use closes the stream.
            ByteArrayOutputStream().use { out ->
                thumbnailOf(it.bitmap, maxSide = 160).compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.toByteArray()
            }
        }
    }
    // Each call inserts a new row under a random UUID, so describing the same photo twice gives
    // two entries. Enums are stored by name, and HistoryScreen parses them back with valueOf.
    app.database.historyDao().insert(
        HistoryEntity(
            id = UUID.randomUUID().toString(),
            createdAt = System.currentTimeMillis(),
            describeText = described.outputText,
            longDescription = described.longDescription,
            isLikelyDecorative = described.isLikelyDecorative,
            detectedSubjectsJson = JSONArray(described.detectedSubjects).toString(),
            composerKind = described.composerKind.name,
            lengthPreset = options.lengthPreset.name,
            confidence = described.confidence.name,
            thumbnailJpeg = thumbnailJpeg,
        ),
    )
}
