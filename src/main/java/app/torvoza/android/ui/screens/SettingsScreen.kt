/*
 * Renders the settings tab as one vertically scrolling column of titled panels. It reads the
 * current preferences from app.preferences.flow and writes every change back through suspend
 * setters launched in a scope tied to the composition. The screen keeps no selection state of its
 * own: a tap calls a setter, the flow emits a new snapshot, and recomposition redraws the
 * highlighted choice. SettingsPanel supplies each card frame and heading, and ChoiceGrid turns an
 * enum's entries into a single-choice chip row. The guideline, rule and about sections list
 * citation links.
 */
package app.torvoza.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.torvoza.android.AltTextApp
import app.torvoza.android.BuildConfig
import app.torvoza.android.R
import app.torvoza.android.core.models.ImageTypeOverride
import app.torvoza.android.core.models.IncludeOCR
import app.torvoza.android.core.models.LengthPreset
import app.torvoza.android.core.models.LocalBackend
import app.torvoza.android.core.models.Tone
import app.torvoza.android.core.standards.WAIRules
import app.torvoza.android.data.DescribePreferences
import app.torvoza.android.ui.components.GemmaControls
import app.torvoza.android.ui.components.LengthPresetPicker
import app.torvoza.android.ui.components.ReferenceLink
import app.torvoza.android.ui.components.openLink

import kotlinx.coroutines.launch

/**
 * Shared by the Privacy panel button and the About section link, so both open the same page.
 */
const val PRIVACY_POLICY_URL = "https://site.example/alt/privacy/"

/**
 * Formats the name and code as "Version name (code)"; for example, "1.2" and 7 give "Version 1.2
 * (7)". As a plain function it needs no composition to call.
 */
fun appVersionLabel(versionName: String, versionCode: Int): String =
    "Version $versionName ($versionCode)"

@Composable
fun SettingsScreen(app: AltTextApp, modifier: Modifier = Modifier) {
    // Until the flow first emits, a default Snapshot is shown, so the controls can briefly show
    // default values instead of stored ones.
    val prefs by app.preferences.flow.collectAsState(initial = DescribePreferences.Snapshot())
    // The setters are suspend calls, so taps launch them here; jobs still running when
    // SettingsScreen leaves composition are cancelled with this scope.
    val scope = rememberCoroutineScope()
    // Read during composition because openLink needs a Context, and the onClick lambdas that call
    // it are not composable.
    val context = LocalContext.current
    // verticalScroll comes before padding, so the padding scrolls with the content instead of
    // framing a fixed viewport.
    Column(
        modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column {
            Text(stringResource(R.string.tab_settings), fontSize = 28.sp, fontWeight = FontWeight.Black, modifier = Modifier.semantics { heading() })
            Text("Defaults, privacy, standards.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        SettingsPanel("Describe defaults") {
            // onSelect only stores the choice; the highlighted preset changes after the flow emits
            // the updated snapshot.
            LengthPresetPicker(
                selected = prefs.lengthPreset,
                onSelect = { scope.launch { app.preferences.setLength(it) } },
                initiallyExpanded = true
            )
            Spacer(Modifier.height(8.dp))
            // Each entry's label becomes the chip text and the entry itself the value, so the
            // chips follow the enum's declaration order.
            ChoiceGrid("Tone", Tone.entries.map { it.label to it }, prefs.tone) { scope.launch { app.preferences.setTone(it) } }
            ChoiceGrid("Text in image", IncludeOCR.entries.map { it.label to it }, prefs.includeOCR) { scope.launch { app.preferences.setIncludeOCR(it) } }
            ChoiceGrid("Image type", ImageTypeOverride.entries.map { it.label to it }, prefs.imageTypeOverride) { scope.launch { app.preferences.setImageType(it) } }
        }

        SettingsPanel("Offline descriptions") {
            ChoiceGrid(
                "Local engine", LocalBackend.entries.map { it.label to it }, prefs.localBackend
            ) { scope.launch { app.preferences.setLocalBackend(it) } }
            GemmaControls(app)
        }

        SettingsPanel("Privacy") {
            Text(
                "Choose Gemma, the system model, or basic Vision for local descriptions. Image pixels and generated descriptions stay on this phone. Gemma's optional model download contacts Hugging Face, but sends no photos. Cloud describe runs only after you explicitly confirm and uses the free daily quota.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(8.dp))
            Text("ML Kit may send Google limited encrypted diagnostics and usage metrics, but not your local image or description. Cloud path: an explicit POST to api.site.example/v1/alt/describe with an anonymous quota id. History stays in local storage.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text("Descriptions are generated and can be wrong or inappropriate. To report one, tap Report this description under a result, or the flag beside an entry in History.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { openLink(context, PRIVACY_POLICY_URL) }) { Text("Full privacy policy") }
            // The withdraw button appears only while consent is recorded; storing false makes the
            // next snapshot hide it again.
            if (prefs.cloudDescribeConsentAccepted) {
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = { scope.launch { app.preferences.setCloudDescribeConsent(false) } }) { Text("Withdraw cloud consent") }
            }
        }

        SettingsPanel("Length & platform guidelines") {
            // Every guideline preset is listed, and the one equal to the stored lengthPreset is
            // drawn bold in the primary color.
            for (preset in LengthPreset.allGuidelines) {
                Column(Modifier.padding(vertical = 4.dp)) {
                    Text("${preset.groupLabel} · ${preset.chipLabel}", color = if (preset == prefs.lengthPreset) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, fontWeight = if (preset == prefs.lengthPreset) FontWeight.Bold else FontWeight.SemiBold)
                    ReferenceLink(preset.sourceCitation, preset.sourceUrl)
                    // The quirk line is left out when platformQuirk is null.
                    preset.platformQuirk?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
                }
            }
        }

        SettingsPanel("Accessibility rules (WAI / WCAG)") { AltGuidanceBox() }
        SettingsPanel("About") { AboutSection() }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Wraps content in a full-width rounded surface whose title is marked as a heading, so screen
 * readers can move from panel to panel. Items inside are spaced 10dp apart.
 */
@Composable
private fun SettingsPanel(title: String, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.semantics { heading() })
            content()
        }
    }
}

/**
 * A chip counts as selected when its value equals selection by ==, so duplicate values would light
 * up several chips. The grid holds no state: onSelect must lead to a new selection being passed
 * in, or the highlight never moves. FlowRow wraps chips onto more lines when they overflow the
 * width.
 */
@Composable
private fun <T> ChoiceGrid(title: String, options: List<Pair<String, T>>, selection: T, onSelect: (T) -> Unit) {
    Column {
        Text(title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        @OptIn(ExperimentalLayoutApi::class)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((label, value) in options) {
                FilterChip(selected = selection == value, onClick = { onSelect(value) }, label = { Text(label) })
            }
        }
    }
}

/** Each WAI rule the report card checks, with the standard it comes from. */
@Composable
private fun AltGuidanceBox() {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each rule becomes a bullet with its citation link indented 12dp beneath it.
        for (rule in WAIRules.allRules) {
            Text("• ${rule.userMessage}", style = MaterialTheme.typography.bodyMedium)
            ReferenceLink(rule.citation.standard, rule.citation.url, modifier = Modifier.padding(start = 12.dp))
        }
        Spacer(Modifier.height(4.dp))
        Text("References", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        // The reference library follows the rules without indentation.
        WAIRules.referenceLibrary.forEach { ReferenceLink(it.standard, it.url) }
    }
}

/**
 * Emits its three elements without a container of its own, so they stack in SettingsPanel's Column
 * with its 10dp spacing.
 */
@Composable
private fun AboutSection() {
    Text(stringResource(R.string.app_name), fontWeight = FontWeight.SemiBold)
    // The name and code come from BuildConfig, which is generated at build time.
    Text(appVersionLabel(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE), color = MaterialTheme.colorScheme.onSurfaceVariant)
    ReferenceLink("Privacy policy", PRIVACY_POLICY_URL)
}
