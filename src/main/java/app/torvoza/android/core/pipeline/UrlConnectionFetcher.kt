/*
 * Sends an HttpRequest over HttpURLConnection and returns the response body for a 2xx status. For
 * any other status it reads the error stream, takes a message from a JSON "error" field or else
 * the first 240 characters of the body, and throws RemoteFailure carrying the status, that message
 * and any non-blank correlation header.
 */
package app.torvoza.android.core.pipeline

import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP transport over [HttpURLConnection] honoring [HttpRequest], mapping a non-2xx response to
 * [DreamerAltTextError.RemoteFailure] via [DreamerRemoteFailure].
 */
class UrlConnectionFetcher(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 60_000,
) : HTTPFetching {

    override fun data(forRequest: HttpRequest): ByteArray {
        val connection = (URL(forRequest.url).openConnection() as HttpURLConnection).apply {
            requestMethod = forRequest.method
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            doInput = true
            for ((name, value) in forRequest.headers) setRequestProperty(name, value)
        }
        // The body must be written before responseCode is read, because reading the status sends
        // the request.
        forRequest.body?.let { payload ->
            connection.doOutput = true
            connection.outputStream.use { it.write(payload) }
        }
        return try {
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, for example when there is no body, which gives an empty
            // array and so a null message.
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            if (status !in 200..299) {
                // Error bodies may be shaped {"error": "..."}; surface it when present.
                val message = decodeErrorMessage(bytes)
                val correlation = connection.getHeaderField("x-correlation-id")?.takeIf { it.isNotBlank() }
                throw DreamerAltTextError.RemoteFailure(DreamerRemoteFailure(status, message, correlation))
            }
            bytes
        } finally {
            // Runs whether the read returns or throws.
            connection.disconnect()
        }
    }

    private fun decodeErrorMessage(data: ByteArray): String? {
        val text = String(data).trim()
        if (text.isEmpty()) return null
        JsonLite.stringField(text, "error")?.takeIf { it.isNotBlank() }?.let { return it }
        return text.take(240).takeIf { it.isNotBlank() }
    }
}
