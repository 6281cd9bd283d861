package app.torvoza.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches a Material 3 button's content slot. Each label is one shared
 * top-level instance, not a new lambda on every composition.
 */
internal val cancelLocalWorkLambda: @Composable RowScope.() -> Unit = { Text("Cancel local work") }

internal val verifyExistingModelLambda: @Composable RowScope.() -> Unit = { Text("Verify existing model") }

/**
 * The 2.59 GB size also appears in downloadDescriptionLambda, so keep both in sync.
 */
internal val downloadOrResumeLambda: @Composable RowScope.() -> Unit = { Text("Download or resume · 2.59 GB") }

internal val importModelFileLambda: @Composable RowScope.() -> Unit = { Text("Import model file") }

internal val freeModelMemoryLambda: @Composable RowScope.() -> Unit = { Text("Free model memory") }

internal val prepareGemmaLambda: @Composable RowScope.() -> Unit = { Text("Prepare Gemma") }

internal val removeModelFilesLambda: @Composable RowScope.() -> Unit = { Text("Remove model files") }

internal val useBasicVisionLambda: @Composable RowScope.() -> Unit = { Text("Use basic Vision") }

internal val downloadLambda: @Composable RowScope.() -> Unit = { Text("Download") }

internal val cancelLambda: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Without a receiver, these fit plain slots such as a dialog title or body.
 */
internal val downloadGemmaQuestionLambda: @Composable () -> Unit = { Text("Download Gemma?") }

internal val downloadDescriptionLambda: @Composable () -> Unit =
    { Text("This downloads 2.59 GB from Hugging Face. Wi-Fi is recommended. No photos are sent. You can cancel and resume the download.") }

internal val removeModelLambda: @Composable RowScope.() -> Unit = { Text("Remove model") }

internal val keepModelLambda: @Composable RowScope.() -> Unit = { Text("Keep model") }

internal val removeGemmaModelFilesQuestionLambda: @Composable () -> Unit = { Text("Remove Gemma model files?") }

internal val removeDescriptionLambda: @Composable () -> Unit =
    { Text("This removes the downloaded model and any partial download. Your photos and history stay here. You can download it again.") }
