/*
 * Shows a card that reports how a generated output's character count fits the selected length
 * preset and which rule notes explain it, with an expandable list of every preset and reference.
 * StandardsReportCard compares charCount against lengthPreset.maxLength and looks up each note's
 * rule in WAIRules.allRules to attach a citation link. A local toggle reveals the full guideline
 * section, where GuidelineRow draws each preset and highlights the one equal to the current
 * preset. The only state is the remembered expand flag, which is local to each card instance.
 */
package app.torvoza.android.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.torvoza.android.core.models.LengthPreset
import app.torvoza.android.core.models.StandardsNote
import app.torvoza.android.core.standards.WAIRules

@Composable
fun StandardsReportCard(
    lengthPreset: LengthPreset,
    notes: List<StandardsNote>,
    charCount: Int,
    modifier: Modifier = Modifier
) {
    // Starts collapsed; remember keeps the flag across recompositions but not across configuration
    // changes, so the list closes again after a rotation.
    var showAll by remember { mutableStateOf(false) }
    // The comparison is strict, so a count equal to the ceiling is within limit: with maxLength
    // 125, a count of 125 reads "125 of 125", while 126 switches to the error message.
    val overLimit = charCount > lengthPreset.maxLength

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Standards report", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Length / platform", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                Text(
                    "${lengthPreset.groupLabel}: ${lengthPreset.chipLabel}",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    lengthPreset.sourceCitation,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The single overLimit flag drives both the wording and the color, so the warning
                // text and the error tint always appear together.
                Text(
                    if (overLimit)
                        "Output is $charCount characters — over the ${lengthPreset.maxLength} ceiling. Trim before posting."
                    else
                        "Output is $charCount of ${lengthPreset.maxLength} characters.",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (overLimit) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The heading and the whole notes section are left out when there are no notes, so an
            // empty "Why this output" never shows.
            if (notes.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Why this output", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                    notes.forEach { note ->
                        // Look up the rule behind the note to show its citation link
                        val rule = WAIRules.allRules.firstOrNull { it.id.key == note.ruleId }
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text("• ${note.userMessage}", style = MaterialTheme.typography.bodyMedium)
                            // A note whose ruleId matches no rule's id.key still shows its bullet,
                            // just without a link; if several rules share a key, the first in
                            // allRules wins. The lookup scans allRules for every note on each
                            // recomposition.
                            rule?.let { ReferenceLink(it.citation.standard, it.citation.url, modifier = Modifier.padding(start = 12.dp)) }
                        }
                    }
                }
            }
            // Each tap flips the flag, and the recomposition lets AnimatedVisibility below animate
            // the section in or out.
            TextButton(onClick = { showAll = !showAll }) {
                Text(if (showAll) "Hide all length guidelines" else "Show all length & platform guidelines")
            }
            AnimatedVisibility(visible = showAll) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("WAI guidance & working budgets", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    // Rows are marked active by equality with lengthPreset, so a preset appearing
                    // in either list is highlighted where it occurs.
                    LengthPreset.waiCases.forEach { GuidelineRow(it, active = it == lengthPreset) }
                    Spacer(Modifier.height(4.dp))
                    Text("Platform working budgets", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    LengthPreset.platformCases.forEach { GuidelineRow(it, active = it == lengthPreset) }
                    Spacer(Modifier.height(4.dp))
                    Text("Standards & publishing notes", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    // Reference links are listed without any link to the active preset.
                    WAIRules.referenceLibrary.forEach { ReferenceLink(it.standard, it.url) }
                    Text(
                        "Character counters are destination-specific. Unicode treats an emoji sequence as one user-perceived character, but a service may use a different implementation; always trust its live counter.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/**
 * Draws one preset: its label, a citation link, and an optional quirk note.
 */
@Composable
private fun GuidelineRow(preset: LengthPreset, active: Boolean) {
    Column(modifier = Modifier.padding(vertical = 2.dp), verticalArrangement = Arrangement.Top) {
        // An active row gets the "· active" suffix, bold weight and the primary color, so it
        // stands out from the others.
        Text(
            preset.chipLabel + if (active) "  · active" else "",
            style = MaterialTheme.typography.bodySmall,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
            color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
        )
        ReferenceLink(preset.sourceCitation, preset.sourceUrl)
        // The quirk line is added only when platformQuirk is non-null; otherwise the row ends at
        // the citation link.
        preset.platformQuirk?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
