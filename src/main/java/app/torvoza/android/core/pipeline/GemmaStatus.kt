package app.torvoza.android.core.pipeline

import android.os.SystemClock

/**
 * One published state of GemmaRuntime. startedAt is the elapsed-realtime clock at creation, so
 * a copy that only updates bytes keeps the stage's start time.
 */
data class GemmaStatus(
    val stage: GemmaStage,
    val message: String = "",
    val bytes: Long = 0L,
    val installed: Boolean = false,
    val hasFiles: Boolean = false,
    val startedAt: Long = SystemClock.elapsedRealtime(),
) {
    /** Work is running: the panel shows progress and a Cancel button. */
    val busy: Boolean
        get() = stage in busyStages

    private companion object {
        val busyStages = setOf(
            GemmaStage.CHECKING, GemmaStage.DOWNLOADING, GemmaStage.IMPORTING, GemmaStage.VERIFYING,
            GemmaStage.PREPARING, GemmaStage.DESCRIBING, GemmaStage.STOPPING,
        )
    }
}
