/*
 * Renders a length-preset chooser as a Compose column with three parts: chips for
 * LengthPreset.waiCases, a toggle button, and a collapsible section holding platformCases chips
 * plus a reference card built from allGuidelines. Selection is hoisted: the caller owns
 * `selected`, and each chip click only calls onSelect, so a chip's highlight changes only when the
 * caller passes a new value back. The only local state is the expansion flag. The advanced
 * section's visibility combines that flag with whether the current selection is in platformCases.
 */
package app.torvoza.android.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import app.torvoza.android.core.models.LengthPreset

/**
 * WAI guidance chips first, then an expandable band of per-platform budgets
 * (shown automatically when the selected preset is a platform one).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LengthPresetPicker(
    selected: LengthPreset,
    onSelect: (LengthPreset) -> Unit,
    modifier: Modifier = Modifier,
    initiallyExpanded: Boolean = false,
    showSelectedCitation: Boolean = true,
) {
    // remember has no keys, so initiallyExpanded is read only on first composition; later changes
    // to that parameter do not reset the flag.
    var platformsExpanded by remember { mutableStateOf(initiallyExpanded) }
    // Derived again on every recomposition from the caller's value, so it follows selection
    // changes without any extra stored state.
    val selectedIsPlatform = selected in LengthPreset.platformCases

    Column(modifier = modifier.fillMaxWidth()) {
        Text("Length & platform budgets", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(4.dp))
        Text(
            "Start with accessibility guidance; open Advanced for linked standards and each network’s working limit.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))

        Text("WAI guidance", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(4.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A chip is highlighted by equality with selected. Clicking an already-selected chip
            // still calls onSelect with the same preset, because nothing here deselects it.
            for (preset in LengthPreset.waiCases) {
                FilterChip(
                    selected = selected == preset,
                    onClick = { onSelect(preset) },
                    label = { Text(preset.chipLabel) },
                )
            }
        }

        // Flips only the local flag; it never changes the selection.
        TextButton(onClick = { platformsExpanded = !platformsExpanded }) {
            Text(
                when {
                    platformsExpanded -> "Hide advanced budgets"
                    selectedIsPlatform -> "Advanced budgets (${selected.label})"
                    else -> "Advanced — platform budgets"
                },
            )
        }

        // Because of the OR, a platform selection keeps the section shown even when the flag is
        // false. The hide button can only collapse it after a WAI preset is selected.
        AnimatedVisibility(visible = platformsExpanded || selectedIsPlatform) {
            Column {
                Text("Platform working budgets", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(4.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    for (preset in LengthPreset.platformCases) {
                        FilterChip(
                            selected = selected == preset,
                            onClick = { onSelect(preset) },
                            label = { Text(preset.chipLabel) },
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("All working budgets", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                        // Iterates allGuidelines rather than only platformCases. These rows only
                        // restyle the selected entry and have no click handler, so selection still
                        // happens only through the chips.
                        for (preset in LengthPreset.allGuidelines) {
                            val isSelected = selected == preset
                            Column {
                                Text(
                                    "${preset.groupLabel} · ${preset.chipLabel}",
                                    color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Shown for every row, whether or not that row is selected.
                                ReferenceLink(preset.sourceCitation, preset.sourceUrl)
                                // The extra note line is emitted only when platformQuirk is
                                // non-null; otherwise the row ends at its citation link.
                                preset.platformQuirk?.let {
                                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Sits outside the animated section, so it appears regardless of expansion. It reflects
        // whatever the caller currently passes as selected, and callers pass false to omit it.
        if (showSelectedCitation) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Active: ${selected.chipLabel} — ${selected.sourceCitation}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
