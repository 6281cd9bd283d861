/*
 * Defines the failures of the cloud describe path, and each one carries a message that can be
 * shown to users. Remote and HTTP status failures derive their text from the status code and add
 * any correlation reference. The remaining cases use fixed texts.
 */
package app.torvoza.android.core.pipeline

sealed class DreamerAltTextError(message: String) : Exception(message) {
    data class RemoteFailure(val failure: DreamerRemoteFailure) : DreamerAltTextError(publicMessage(failure.statusCode, failure.correlationID))
    data class HttpStatus(val status: Int) : DreamerAltTextError(publicMessage(status, null))
    data object EmptyResponse : DreamerAltTextError(GENERIC_SERVER_ISSUE)
    data object ParseFailed : DreamerAltTextError(GENERIC_SERVER_ISSUE)
    data object QuotaExhausted : DreamerAltTextError(LOCAL_QUOTA_EXHAUSTED)
    val userMessage: String get() = message ?: GENERIC_SERVER_ISSUE

    companion object {
        const val GENERIC_SERVER_ISSUE = "Cloud describe is having trouble right now. On-device describe still works. If this keeps happening, email support@alttext.example."
        const val RATE_LIMITED = "Cloud describe is busy right now. Wait a minute and try again."
        const val LOCAL_QUOTA_EXHAUSTED = "Today's free cloud descriptions are used up. On-device describe still works."
        fun publicMessage(statusCode: Int?, correlationID: String?): String {
            // For example, status 429 with reference " abc " gives the rate-limit text plus "
            // Reference: abc.", while 500 with no reference gives the generic text alone.
            val safe = if (statusCode == 429) RATE_LIMITED else GENERIC_SERVER_ISSUE
            val reference = correlationID?.trim()?.takeIf { it.isNotEmpty() }
            return if (reference != null) "$safe Reference: $reference." else safe
        }
    }
}
