/*
 * Keeps the Describe settings in the Context's DataStore and exposes them as a Flow of immutable
 * Snapshot values. Enum settings are saved by constant name as strings, and consent is saved as a
 * boolean. Each setter writes one key in its own edit, and the flow then emits a whole new
 * Snapshot. On read, a missing key or an unmatched name falls back to the same default the
 * Snapshot constructor declares, so the two sets of defaults must be changed together.
 */
package app.torvoza.android.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.torvoza.android.core.models.ImageTypeOverride
import app.torvoza.android.core.models.IncludeOCR
import app.torvoza.android.core.models.LengthPreset
import app.torvoza.android.core.models.LocalBackend
import app.torvoza.android.core.models.Tone
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persisted Describe preferences (length, tone, OCR mode, image-type override,
 * cloud consent and local backend).
 */
class DescribePreferences(private val context: Context) {

    /**
     * These keys hold enum names, so renaming an enum constant strands saved values, which then
     * read back as the default.
     */
    private val lengthKey = stringPreferencesKey("length_preset")
    private val toneKey = stringPreferencesKey("tone")
    private val ocrKey = stringPreferencesKey("include_ocr")
    private val imageTypeKey = stringPreferencesKey("image_type")
    private val cloudConsentKey = booleanPreferencesKey("cloud_describe_consent")
    private val localBackendKey = stringPreferencesKey("local_backend")

    data class Snapshot(
        val lengthPreset: LengthPreset = LengthPreset.DETAILED_WAI,
        val tone: Tone = Tone.NEUTRAL,
        val includeOCR: IncludeOCR = IncludeOCR.WHEN_MEANINGFUL,
        val imageTypeOverride: ImageTypeOverride = ImageTypeOverride.AUTO,
        // Consent for cloud describing. Off by default.
        val cloudDescribeConsentAccepted: Boolean = false,
        // Which on-device backend describes images. Defaults to SYSTEM.
        val localBackend: LocalBackend = LocalBackend.SYSTEM,
    )

    /**
     * valueOf throws on a name it does not know, and runCatching turns that into null. A stored
     * tone such as "LOUD" therefore yields NEUTRAL instead of failing the flow.
     */
    val flow: Flow<Snapshot> = context.dataStore.data.map { prefs ->
        Snapshot(
            lengthPreset = prefs[lengthKey]?.let { runCatching { LengthPreset.valueOf(it) }.getOrNull() }
                ?: LengthPreset.DETAILED_WAI,
            tone = prefs[toneKey]?.let { runCatching { Tone.valueOf(it) }.getOrNull() } ?: Tone.NEUTRAL,
            includeOCR = prefs[ocrKey]?.let { runCatching { IncludeOCR.valueOf(it) }.getOrNull() }
                ?: IncludeOCR.WHEN_MEANINGFUL,
            imageTypeOverride = prefs[imageTypeKey]?.let { runCatching { ImageTypeOverride.valueOf(it) }.getOrNull() }
                ?: ImageTypeOverride.AUTO,
            cloudDescribeConsentAccepted = prefs[cloudConsentKey] ?: false,
            localBackend = prefs[localBackendKey]?.let { runCatching { LocalBackend.valueOf(it) }.getOrNull() }
                ?: LocalBackend.SYSTEM,
        )
    }

    /**
     * The name written here is what valueOf parses back in flow.
     */
    suspend fun setLength(preset: LengthPreset) {
        context.dataStore.edit { it[lengthKey] = preset.name }
    }
    suspend fun setLocalBackend(backend: LocalBackend) {
        context.dataStore.edit { it[localBackendKey] = backend.name }
    }
    suspend fun setTone(tone: Tone) {
        context.dataStore.edit { it[toneKey] = tone.name }
    }
    suspend fun setIncludeOCR(value: IncludeOCR) {
        context.dataStore.edit { it[ocrKey] = value.name }
    }
    suspend fun setImageType(value: ImageTypeOverride) {
        context.dataStore.edit { it[imageTypeKey] = value.name }
    }
    /**
     * An unset key reads as false, so consent is on only after true has been written.
     */
    suspend fun setCloudDescribeConsent(accepted: Boolean) {
        context.dataStore.edit { it[cloudConsentKey] = accepted }
    }
}
