/*
 * Builds the single instruction string for the on-device model from the user's alt-text options.
 */
package app.torvoza.android.core.pipeline

import app.torvoza.android.core.models.AltTextOptions
import app.torvoza.android.core.models.ImageTypeOverride

object DeviceModelPrompt {
    fun forOptions(options: AltTextOptions): String = buildString {
        append("Write accessible alt text for this image. Return only the alt text, with no title or explanation. ")
        // The character cap only appears as text in the prompt.
        append("Stay under ${options.lengthPreset.maxLength} characters. ")
        append("Do not start with 'image of', 'photo of', or similar. ")
        // The tone line is followed by a space, while the override sentence supplies its own
        // leading space.
        append(options.tone.systemPromptLine).append(' ')
        append(options.includeOCR.guidanceLine)
        // AUTO adds nothing, so the model then gets no image-type hint.
        if (options.imageTypeOverride != ImageTypeOverride.AUTO) {
            append(
                " The user classified this image as ${options.imageTypeOverride.apiValue}: " +
                    options.imageTypeOverride.hint,
            )
        }
    }
}
