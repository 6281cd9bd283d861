/*
 * Produces alt text by trying a device model first and falling back to HeuristicComposer. describe
 * runs in a fixed order: decorative check, a timed model attempt, vision reconnaissance,
 * validation of any model text, then fallback. The validator and the fallback share one evidence
 * object. describeWithDreamer is a separate synchronous path that hands raw bytes to
 * DreamerAltTextComposer.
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
import app.torvoza.android.core.vision.VisionRecon

/**
 * Selects the best available describer.
 */
object PipelineFactory {
    /**
     * One composer instance serves every call, both for decorative images and for fallback.
     */
    private val composer = HeuristicComposer()

    suspend fun describe(
        image: NormalizedImage,
        options: AltTextOptions,
        deviceModel: DeviceModelRuntime? = null,
    ): AltTextResult {
        // Decorative short-circuits before any model is consulted.
        if (options.imageTypeOverride == ImageTypeOverride.DECORATIVE) {
            // Empty VisionEvidence is passed because no recognition has run yet.
            return composer.describe(VisionEvidence(), options)
        }

        // Without a device model the attempt still runs with the default timeout, but its block
        // yields null.
        val modelTimeoutMillis = deviceModel?.timeoutMillis ?: DEVICE_MODEL_TIMEOUT_MILLIS
        val modelDescription = runDeviceModelAttempt(modelTimeoutMillis) {
            deviceModel?.describe(image.bitmap, options)
        }

        // Vision reconnaissance runs after the model attempt; its evidence feeds
        // both the validator and the heuristic fallback.
        val evidence = VisionRecon.run(image)

        // Null or blank model output skips validation and goes straight to the heuristic composer.
        if (!modelDescription.isNullOrBlank()) {
            // Model text is wrapped with MEDIUM confidence and OCR details from the vision
            // evidence before validation.
            val validated = PostDecodeValidator.validate(
                AltTextResult(
                    outputText = modelDescription,
                    confidence = Confidence.MEDIUM,
                    containsText = evidence.containsMeaningfulText,
                    extractedText = evidence.ocrText,
                    standardsNotes = listOf(
                        WAIRules.note(WAIRules.Id.NO_IMAGE_OF_PREFIX),
                        WAIRules.note(WAIRules.Id.LENGTH_CEILING),
                    ),
                    composerKind = deviceModel?.composerKind ?: ComposerKind.DEVICE_MODEL,
                ),
                evidence,
                options,
            )
            // If validation leaves the text blank, the heuristic composer runs with the same
            // evidence instead.
            if (validated.outputText.isNotBlank()) return validated
        }

        return composer.describe(evidence, options)
    }

    fun describeWithDreamer(
        sourceData: ByteArray,
        mediaType: String? = null,
        options: AltTextOptions,
        dreamerClient: DreamerAltTextClient = DreamerAltTextClient(),
        dreamerBudget: DreamerGenerationBudget,
        normalized: NormalizedImage? = null,
    ): AltTextResult {
        // Unlike describe, both empty input and decorative images raise EmptyResponse here instead
        // of returning a result.
        if (sourceData.isEmpty()) throw DreamerAltTextError.EmptyResponse
        if (options.imageTypeOverride == ImageTypeOverride.DECORATIVE) {
            throw DreamerAltTextError.EmptyResponse
        }
        // When mediaType is null, it is detected from the bytes themselves.
        return DreamerAltTextComposer(
            client = dreamerClient,
            budget = dreamerBudget,
        ).describe(
            imageData = sourceData,
            mediaType = mediaType ?: DreamerImageMediaType.detect(sourceData),
            options = options,
            normalized = normalized,
        )
    }
}
