package app.torvoza.android.core.pipeline

/** Bytes + media type ready to be sent to the Dreamer gateway. */
data class DreamerUploadPayload(val bytes: ByteArray, val mediaType: String)
