/*
 * Sends one image to a remote describe endpoint as a JSON POST and turns the reply into a
 * DreamerAltTextResult. describe Base64-encodes the bytes and packs them with the option fields
 * into a JSON body. It adds fixed headers and an optional device header, then hands the request to
 * the injected fetcher. The raw reply goes to decodeResponse, which sits in the companion so reply
 * parsing can be called without a client.
 */
package app.torvoza.android.core.pipeline

import java.io.IOException
import java.util.Base64
import kotlin.jvm.Throws

class DreamerAltTextClient(
    private val fetcher: HTTPFetching = UrlConnectionFetcher(),
    private val endpoint: String = System.getProperty(ENDPOINT_PROPERTY) ?: DEFAULT_ENDPOINT,
) {
    @Throws(DreamerAltTextError.RemoteFailure::class, IOException::class)
    fun describe(imageData: ByteArray, mediaType: String, detail: String, cap: Int, tone: String, includeOCR: String, imageType: String, deviceID: String?): DreamerAltTextResult {
        val body = JsonLite.objectOf(linkedMapOf(
            "image" to Base64.getEncoder().encodeToString(imageData),
            "media_type" to mediaType,
            "detail" to detail,
            "cap" to cap,
            "tone" to tone,
            "include_ocr" to includeOCR,
            "image_type" to imageType,
        )).toByteArray(Charsets.UTF_8)

        val headers = mutableMapOf(
            "Content-Type" to "application/json",
            "User-Agent" to USER_AGENT,
            "Accept" to "application/json",
        )
        // The header is sent only when deviceID has visible text, so null, empty or all-space
        // values omit it.
        if (!deviceID.isNullOrBlank()) headers["X-Device-Id"] = deviceID

        return decodeResponse(fetcher.data(HttpRequest(endpoint, "POST", headers, body)))
    }

    companion object {
        const val DEFAULT_ENDPOINT = "https://api.describe.example/v1/alt/describe"
        /** A system property that points the client at another gateway; unset, DEFAULT_ENDPOINT is used. */
        const val ENDPOINT_PROPERTY = "alttext.dreamer.endpoint"
        private const val USER_AGENT = "AltTextIntelligence/1.0 (Android; https://alttext.example; mailto:support@alttext.example)"

        fun decodeResponse(data: ByteArray): DreamerAltTextResult {
            try {
                val text = String(data, Charsets.UTF_8)
                // description wins and alt_text is the fallback, each trimmed first; for example,
                // description "  " with alt_text "A cat" yields "A cat", and neither present
                // yields EmptyResponse.
                val outputText = sequenceOf(JsonLite.stringField(text, "description"), JsonLite.stringField(text, "alt_text"))
                    .mapNotNull { it?.trim() }
                    .firstOrNull { it.isNotEmpty() }
                    ?: throw DreamerAltTextError.EmptyResponse
                // A blank or missing model field becomes null rather than an empty string.
                return DreamerAltTextResult(outputText, JsonLite.stringField(text, "model")?.takeIf { it.isNotBlank() })
            } catch (error: DreamerAltTextError) {
                // Rethrown as is, so EmptyResponse is not swallowed by the general catch below and
                // turned into ParseFailed.
                throw error
            } catch (_: Exception) {
                // Any other exception raised while reading the reply is reported as ParseFailed.
                throw DreamerAltTextError.ParseFailed
            }
        }
    }
}
