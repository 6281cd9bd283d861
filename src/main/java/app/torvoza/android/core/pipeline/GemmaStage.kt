package app.torvoza.android.core.pipeline

/** Where the offline Gemma model stands; GemmaControls gives each stage its label. */
enum class GemmaStage {
    CHECKING,
    MISSING,
    UNVERIFIED,
    DOWNLOADING,
    IMPORTING,
    VERIFYING,
    COLD,
    PREPARING,
    READY,
    DESCRIBING,
    STOPPING,
    FAILED,
}
