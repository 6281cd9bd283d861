/*
 * Typed pipeline failures that are also Exceptions, each carrying a user-facing message.
 */
package app.torvoza.android.core.models

sealed class PipelineError(message: String) : Exception(message) {
    data class Unknown(val detail: String) : PipelineError(detail)
    data object ComposerProducedEmpty : PipelineError("Composer produced empty alt text.")
    data object ImageUnreadable : PipelineError("Could not read that image.")
    /**
     * Integer division rounds down, so 60,000,000 bytes shows as 57 MB.
     */
    data class ImageTooLarge(val bytes: Int) :
        PipelineError("Image is too large (${bytes / 1_048_576} MB). Max is 50 MB.")
}
