package app.torvoza.android.core.pipeline

/** Status code, message and correlation ID of a failed Dreamer gateway call. */
data class DreamerRemoteFailure(
    val statusCode: Int,
    val message: String? = null,
    val correlationID: String? = null,
)
