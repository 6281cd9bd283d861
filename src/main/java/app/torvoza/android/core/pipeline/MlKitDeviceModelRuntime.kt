/*
 * Adapts ML Kit's on-device GenAI Prompt client to DeviceModelRuntime. One lazily created
 * GenerativeModel backs the status-check, download and describe lambdas that DeviceModelController
 * runs, and the controller owns the exposed state.
 */
package app.torvoza.android.core.pipeline

import android.graphics.Bitmap

import app.torvoza.android.core.models.AltTextOptions

import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.prompt.GenerativeModel
import com.google.mlkit.genai.prompt.ImagePart
import com.google.mlkit.genai.prompt.TextPart

import kotlinx.coroutines.flow.StateFlow

/**
 * Android's managed on-device model through ML Kit GenAI Prompt.
 */
class MlKitDeviceModelRuntime : DeviceModelRuntime {
    /**
     * Lazy, so the client is first built when the controller invokes one of the lambdas below.
     */
    private val model: GenerativeModel by lazy { Generation.getClient() }
    private val controller = DeviceModelController { model.checkStatus() }

    val state: StateFlow<DeviceModelState> = controller.state

    suspend fun refreshAvailability(): DeviceModelState =
        controller.refreshAvailability()

    suspend fun download() {
        controller.download { model.download() }
    }

    override suspend fun describe(image: Bitmap, options: AltTextOptions): String? =
        controller.describe {
            val request = GenerateContentRequest.Builder(
                ImagePart(image),
                TextPart(DeviceModelPrompt.forOptions(options)),
            ).apply {
                // The token cap scales with the preset's maxLength through
                // deviceModelMaxOutputTokens.
                maxOutputTokens = deviceModelMaxOutputTokens(options.lengthPreset.maxLength)
            }.build()

            val candidate = model.generateContent(request).candidates.firstOrNull()
            // Missing or whitespace-only output becomes null, so callers get no description rather
            // than an empty string.
            val text = candidate?.text?.trim()?.takeIf(String::isNotEmpty)
            // Finish reason 1 marks output that was cut off, so it is trimmed to the last full sentence.
            if (text == null || candidate?.finishReason != 1) {
                text
            } else {
                trimToLastCompleteSentence(text)
            }
        }
}
