/*
 * Builds the on-device Gemma model panel, which shows the model's current stage and offers the
 * actions that fit it. The panel reads one state object from app.gemma and redraws whenever it
 * changes. All real work is passed to app.gemma: download, import, verify, load, unload, cancel
 * and remove. Two local flags open confirmation dialogs, so downloading and removing only happen
 * after the user confirms. A timer effect counts elapsed seconds while the stage is busy.
 */
package app.torvoza.android.ui.components

import android.content.Intent
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.torvoza.android.AltTextApp
import app.torvoza.android.core.models.LocalBackend
import app.torvoza.android.core.pipeline.GemmaArtifact
import app.torvoza.android.core.pipeline.GemmaStage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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

/**
 * Any caller can show this panel. The "Use Basic Vision instead" button only appears when the
 * caller passes onUseBasic.
 */
@Composable
fun GemmaControls(
    app: AltTextApp,
    modifier: Modifier = Modifier,
    onUseBasic: (() -> Unit)? = null,
) {
    // Collecting the flow here means every change to stage, bytes, message or the flags redraws
    // the whole panel.
    val state by app.gemma.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Both dialog flags use remember, not rememberSaveable, so an open dialog closes after a
    // configuration change such as rotation.
    var showDownloadConfirmation by remember { mutableStateOf(false) }
    var showRemoveConfirmation by remember { mutableStateOf(false) }
    var elapsedSeconds by remember { mutableLongStateOf(0L) }
    // The effect restarts when the stage or start time changes. The loop reads state freshly on
    // each pass and stops once busy turns false, leaving the last count on screen. Example:
    // startedAt 10_000 and now 15_500 gives 5_500 / 1_000 = 5 seconds, because integer division
    // drops the fraction.
    LaunchedEffect(state.stage, state.startedAt) {
        while (state.busy) {
            elapsedSeconds = (SystemClock.elapsedRealtime() - state.startedAt) / 1_000
            delay(1_000)
        }
    }
    // The picker returns null when the user backs out, and then nothing is imported.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Some document providers refuse persistable grants. runCatching swallows that failure
            // so the import still goes ahead with the granted uri.
            runCatching {
                app.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            app.gemma.importModel(uri)
        }
    }

    // This when is used as an expression over the enum, so it must be exhaustive. Adding a
    // GemmaStage value will not compile until it gets a label here.
    val status = when (state.stage) {
        GemmaStage.CHECKING -> "Checking Gemma files"
        GemmaStage.MISSING -> "Gemma is not downloaded"
        GemmaStage.UNVERIFIED -> "Gemma file needs verification"
        GemmaStage.DOWNLOADING -> "Downloading Gemma"
        GemmaStage.IMPORTING -> "Importing Gemma"
        GemmaStage.VERIFYING -> "Checking the model file"
        GemmaStage.COLD -> "Gemma downloaded · not loaded"
        GemmaStage.PREPARING -> "Preparing Gemma"
        GemmaStage.READY -> "Gemma loaded · offline"
        GemmaStage.DESCRIBING -> "Writing with Gemma"
        GemmaStage.STOPPING -> "Stopping local work"
        GemmaStage.FAILED -> "Gemma needs attention"
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Gemma 4 E2B", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The polite live region makes screen readers announce each new status without
            // interrupting current speech.
            Text(status, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            Text(
                "Photos stay on this phone. After the model is unloaded or the app restarts, the first description can take about a minute. Later descriptions were around 3–7 seconds on tested phones; timing varies with the image and phone.",
                style = MaterialTheme.typography.bodySmall,
            )
            if (state.message.isNotBlank()) {
                Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (state.busy) {
                // A determinate bar appears only for downloading and importing, the stages that
                // report a byte count. Other busy stages fall through to the indeterminate bar.
                if (state.stage in setOf(GemmaStage.DOWNLOADING, GemmaStage.IMPORTING)) {
                    // Example: 1_294_073_856 bytes gives 0.5. coerceIn keeps the bar within 0 to 1
                    // even if more bytes than the fixed size are reported.
                    LinearProgressIndicator(
                        // Progress against the full model size in bytes
                        progress = { (state.bytes.toFloat() / GemmaArtifact.BYTES).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // This uses whole decimal megabytes by integer division, so 1_294_073_856
                    // bytes shows as "1294 / 2,588 MB".
                    Text(
                        "${state.bytes / 1_000_000} / 2,588 MB",
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                Text(
                    "${elapsedSeconds}s elapsed",
                    style = MaterialTheme.typography.bodySmall,
                )
                // No Cancel button appears during the file check or while stopping is already
                // underway.
                if (state.stage != GemmaStage.CHECKING && state.stage != GemmaStage.STOPPING) {
                    OutlinedButton(
                        onClick = { app.gemma.cancel() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { Text("Cancel") }
                }
            } else {
                // Branch order matters. UNVERIFIED is tested before installed, a missing install
                // offers download or import, READY offers unloading, and every other idle stage,
                // such as COLD or FAILED, offers loading.
                if (state.stage == GemmaStage.UNVERIFIED) {
                    OutlinedButton(
                        onClick = app.gemma::verifyInstalledFile,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { Text("Check file and continue") }
                } else if (!state.installed) {
                    Button(
                        onClick = { showDownloadConfirmation = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { Text("Download Gemma 4 E2B once (2,588 MB)") }
                    OutlinedButton(
                        onClick = { importLauncher.launch(arrayOf("*/*")) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { Text("Import local Gemma file") }
                } else if (state.stage == GemmaStage.READY) {
                    OutlinedButton(
                        onClick = app.gemma::unload,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { Text("Free model memory") }
                } else {
                    // rememberCoroutineScope ties this coroutine to the panel, so leaving the
                    // screen cancels it.
                    Button(
                        onClick = {
                            scope.launch {
                                // The local backend preference is saved to GEMMA first. prepare()
                                // only runs after that call returns, in the same coroutine.
                                app.preferences.setLocalBackend(LocalBackend.GEMMA)
                                app.gemma.prepare()
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { Text("Load Gemma for offline use") }
                }
                // Removal depends on hasFiles, not installed, so partial downloads or imports can
                // be deleted even when no usable model exists.
                if (state.hasFiles) {
                    TextButton(
                        onClick = { showRemoveConfirmation = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { Text("Remove model and cancel imports") }
                }
            }
            // The Basic Vision option sits outside the busy and idle branches, so it stays visible
            // in every stage.
            if (onUseBasic != null) {
                OutlinedButton(
                    onClick = onUseBasic,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) { Text("Use Basic Vision instead") }
            }
            Text(
                "Freeing memory keeps the download. The app also releases model memory after two minutes in the background or when Android requests memory. Basic Vision uses image recognition and rules, not Gemma.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    // Starting the download requires this confirmation. Dismissing the dialog or pressing Cancel
    // only clears the flag.
    if (showDownloadConfirmation) {
        AlertDialog(
            onDismissRequest = { showDownloadConfirmation = false },
            title = { Text("Download about 2.5 GB?") },
            text = {
                Text(
                    "Gemma 4 E2B downloads only after this choice, then stays on this phone for offline use. Use Wi-Fi if possible. You can download from Google or import a local file from Google AI Edge Gallery.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showDownloadConfirmation = false
                    app.gemma.download()
                }) { Text("Download over current connection") }
            },
            dismissButton = {
                TextButton(onClick = { showDownloadConfirmation = false }) { Text("Cancel") }
            },
        )
    }

    // Removal also waits for confirmation. The flag is cleared before remove() is called, so the
    // dialog closes whatever remove() then does.
    if (showRemoveConfirmation) {
        AlertDialog(
            onDismissRequest = { showRemoveConfirmation = false },
            title = { Text("Remove Gemma files?") },
            text = {
                Text(
                    "This deletes the active model and any partial import or resumable download directories from the app store. Gemma will need to be checked, imported, or downloaded again before offline use.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showRemoveConfirmation = false
                    app.gemma.remove()
                }) { Text("Remove files") }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveConfirmation = false }) { Text("Keep files") }
            },
        )
    }
}
