/*
 * Builds a plain-text report about a generated description and hands it to an email app, falling
 * back to the clipboard when no app can take it. buildDescriptionReport assembles the subject and
 * body, and reportEmailIntent wraps them in an ACTION_SENDTO mailto intent.
 * ReportDescriptionDialog keeps the chosen reason and a clipboard flag in saveable state and calls
 * both builders only when the send button is pressed. The report is therefore built from whatever
 * reason is selected at that moment.
 */
package app.torvoza.android.ui.components

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.torvoza.android.BuildConfig

/**
 * The RowScope receiver fits a button's content slot, unlike reportDescriptionLambda.
 */
internal val writeEmailLambda: @Composable RowScope.() -> Unit = { Text("Write email") }

internal val reportDescriptionLambda: @Composable () -> Unit = { Text("Report this description") }

/** Address that description reports are sent to. Mailto opens it with the text prefilled. */
const val SUPPORT_EMAIL = "reports@mail.example"

/**
 * The subject is always the same fixed string. Only the body varies, and it ends with a newline
 * because every line is added with appendLine.
 */
internal fun buildDescriptionReport(
    reason: ReportReason,
    description: String,
    engineLabel: String,
    versionName: String,
    versionCode: Int,
    androidRelease: String,
): DescriptionReport {
    // For example, version "1.0.11", code 19 and release "14" give the line "App: Alt Text
    // Intelligence 1.0.11 (19), Android 14".
    val body = buildString {
        appendLine("Reason: ${reason.label}")
        appendLine("Written by: $engineLabel")
        appendLine("App: Alt Text Intelligence $versionName ($versionCode), Android $androidRelease")
        // Blank lines set the metadata block apart from the description, and the description apart
        // from the closing note.
        appendLine()
        appendLine("Description being reported:")
        // Trimming keeps stray leading or trailing whitespace in the generated text from adding
        // blank lines. An empty description leaves an empty line under the heading.
        appendLine(description.trim())
        appendLine()
        appendLine("The photo is not attached. Add anything else you want me to know below this line.")
    }
    return DescriptionReport(
        subject = "Alt Text Intelligence: report a description",
        body = body,
    )
}

/** Builds the ACTION_SENDTO mailto intent with the report prefilled. */
internal fun reportEmailIntent(report: DescriptionReport): Intent =
    Intent(Intent.ACTION_SENDTO).apply {
        // Uri.encode percent-encodes the subject and body, so a newline becomes %0A. Spaces, "&"
        // and "?" in the description can then neither split the query nor cut the body short.
        data = Uri.parse(
            "mailto:$SUPPORT_EMAIL" +
                "?subject=${Uri.encode(report.subject)}" +
                "&body=${Uri.encode(report.body)}",
        )
        // Subject and body also go in the extras.
        putExtra(Intent.EXTRA_EMAIL, arrayOf(SUPPORT_EMAIL))
        putExtra(Intent.EXTRA_SUBJECT, report.subject)
        putExtra(Intent.EXTRA_TEXT, report.body)
    }

/**
 * Lets the user report a description that did not come out well. Picking a reason and sending
 * hands off to an email app with the reason, the description text, which engine wrote it, and
 * the app version prefilled. The photo is never attached. On a phone with no email app the
 * report goes to the clipboard instead.
 */
@Composable
internal fun ReportDescriptionDialog(
    description: String,
    engineLabel: String,
    onDismiss: () -> Unit,
) {
    // The context is captured during composition and used later, inside the click handler, for
    // both startActivity and the clipboard service.
    val context = LocalContext.current
    // Saved across configuration changes while the dialog is open.
    var reason by rememberSaveable { mutableStateOf(ReportReason.OFFENSIVE) }
    // The flag is only ever set to true, in the fallback branch, and nothing resets it. Once the
    // copy happens, the notice and the "Done" label stay until the dialog closes, including across
    // rotation.
    var copiedToClipboard by rememberSaveable { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Report this description") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("What is wrong with it?")
                Column(
                    modifier = Modifier.selectableGroup(),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // There is one row per reason, in enum declaration order. The whole row is
                    // selectable with the RadioButton role inside a selectableGroup, so
                    // accessibility services treat the rows as a single radio group. The 48dp
                    // minimum height gives each row a full touch target.
                    ReportReason.entries.forEach { option ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = reason == option,
                                    role = Role.RadioButton,
                                    onClick = { reason = option },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // A null onClick leaves click handling to the row's selectable
                            // modifier. Without it, the button would handle taps separately and
                            // add a second focus stop.
                            RadioButton(
                                selected = reason == option,
                                onClick = null,
                            )
                            Text(option.label)
                        }
                    }
                }
                Text(
                    text = "This opens an email to $SUPPORT_EMAIL with the description text, which engine " +
                        "wrote it, and the app version. The photo is not attached. Nothing is sent " +
                        "until you send the email.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The polite live region makes screen readers announce this notice when it
                // appears, without interrupting speech already in progress.
                if (copiedToClipboard) {
                    Text(
                        text = "No email app is set up on this phone. The report was copied instead. " +
                            "Paste it into a message to $SUPPORT_EMAIL.",
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val report = buildDescriptionReport(
                        reason = reason,
                        description = description,
                        engineLabel = engineLabel,
                        versionName = BuildConfig.VERSION_NAME,
                        versionCode = BuildConfig.VERSION_CODE,
                        androidRelease = Build.VERSION.RELEASE ?: "unknown",
                    )
                    try {
                        // startActivity throws ActivityNotFoundException when no app handles
                        // mailto. onDismiss runs only after a successful start, so on failure the
                        // dialog stays open to show the notice.
                        context.startActivity(reportEmailIntent(report))
                        onDismiss()
                    } catch (_: ActivityNotFoundException) {
                        // The copied text is the subject, a blank line, then the body, which is
                        // the same content the email would carry. Pressing send again repeats the
                        // attempt and copies again.
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
                            as ClipboardManager
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText(
                                "description report",
                                "${report.subject}\n\n${report.body}",
                            ),
                        )
                        // Setting the flag triggers recomposition, which shows the notice and
                        // relabels the dismiss button.
                        copiedToClipboard = true
                    }
                },
            ) {
                Text("Send report by email")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // After a fallback copy, "Done" replaces "Cancel" because the report has already
                // been placed on the clipboard.
                Text(if (copiedToClipboard) "Done" else "Cancel")
            }
        },
    )
}
