/*
 * Turns image bytes and user options into a validated alt-text result through the remote client
 * while keeping a local generation budget. describe first rejects exhausted quota, empty input and
 * decorative images. It then prepares the upload payload and calls the client with fields derived
 * from the options. The reply is wrapped as a high-confidence remote result with two standards
 * notes and passed through PostDecodeValidator. Budget use is recorded only once a non-blank
 * result exists.
 */
package app.torvoza.android.core.pipeline

import app.torvoza.android.core.models.AltTextOptions
import app.torvoza.android.core.models.AltTextResult
import app.torvoza.android.core.models.ComposerKind
import app.torvoza.android.core.models.Confidence
import app.torvoza.android.core.models.ImageTypeOverride
import app.torvoza.android.core.standards.WAIRules
import app.torvoza.android.core.vision.NormalizedImage
import app.torvoza.android.core.vision.VisionEvidence
import java.io.IOException
import kotlin.jvm.Throws

class DreamerAltTextComposer(private val client: DreamerAltTextClient = DreamerAltTextClient(), private val budget: DreamerGenerationBudget, private val prepareUpload: (ByteArray, NormalizedImage?) -> DreamerUploadPayload = DreamerUploadCodec::prepare) {
    @Throws(DreamerAltTextError.EmptyResponse::class, DreamerAltTextError.QuotaExhausted::class, DreamerAltTextError.RemoteFailure::class, IOException::class)
    fun describe(imageData: ByteArray, mediaType: String = DreamerImageMediaType.detect(imageData), options: AltTextOptions, normalized: NormalizedImage? = null): AltTextResult {
        // Quota is checked before any upload work, so an exhausted budget costs no network call.
        if (budget.isExhausted) throw DreamerAltTextError.QuotaExhausted
        if (imageData.isEmpty()) throw DreamerAltTextError.EmptyResponse
        // A decorative override gets no remote text at all and is reported as EmptyResponse.
        if (options.imageTypeOverride == ImageTypeOverride.DECORATIVE) throw DreamerAltTextError.EmptyResponse
        val payload = prepareUpload(imageData, normalized)
        // Tone and OCR settings are sent as their lowercase enum names.
        val response = client.describe(payload.bytes, payload.mediaType, detailFor(options), options.lengthPreset.maxLength, options.tone.name.lowercase(), options.includeOCR.name.lowercase(), options.imageTypeOverride.apiValue, budget.deviceID())
        val candidate = AltTextResult(outputText = response.outputText, confidence = Confidence.HIGH, standardsNotes = listOf(WAIRules.note(WAIRules.Id.NO_IMAGE_OF_PREFIX), WAIRules.note(WAIRules.Id.LENGTH_CEILING)), composerKind = ComposerKind.REMOTE)
        // An empty VisionEvidence is passed, so validation relies on the options and the candidate
        // text alone.
        val result = PostDecodeValidator.validate(candidate, VisionEvidence(), options)
        // The validator can reduce the text to blank, and that case is treated as an empty reply.
        if (result.outputText.isBlank()) throw DreamerAltTextError.EmptyResponse
        // Reached only on success, so any exception above leaves the budget untouched.
        budget.record()
        return result
    }

    companion object {
        /**
         * For example, maxLength 150 gives "brief", 151 and 600 give "standard", and 601 gives
         * "detailed"; a negative value also falls to "detailed".
         */
        fun detailFor(options: AltTextOptions): String = when (options.lengthPreset.maxLength) { in 0..150 -> "brief"; in 151..600 -> "standard"; else -> "detailed" }
        fun promptFor(options: AltTextOptions): String = buildList {
            add("Write accessible alt text for this image.")
            add("Stay under ${options.lengthPreset.maxLength} characters.")
            add("Skip prefixes like image of or photo of.")
            add(options.tone.systemPromptLine)
            add(options.includeOCR.guidanceLine)
            // The classification sentence is added only when the user picked a type other than
            // AUTO.
            if (options.imageTypeOverride != ImageTypeOverride.AUTO) add("The user classified this image as ${options.imageTypeOverride.apiValue}: ${options.imageTypeOverride.hint}")
        }.joinToString(" ")
    }
}
