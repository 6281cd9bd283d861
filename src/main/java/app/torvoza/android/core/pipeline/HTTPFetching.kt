package app.torvoza.android.core.pipeline

/** Sends one HTTP request and returns the body of a 2xx response. */
interface HTTPFetching {
    fun data(forRequest: HttpRequest): ByteArray
}

data class HttpRequest(
    val url: String,
    val method: String = "GET",
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
)
