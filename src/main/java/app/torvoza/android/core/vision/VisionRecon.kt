package app.torvoza.android.core.vision

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

private const val VISION_OPERATION_TIMEOUT_MILLIS = 6_000L

internal suspend fun <T> runVisionAttempt(
    timeoutMillis: Long = VISION_OPERATION_TIMEOUT_MILLIS,
    fallback: T,
    attempt: suspend () -> T,
): T =
    try {
        // A timeout, or an attempt that itself returns null, yields the fallback.
        withTimeoutOrNull(timeoutMillis) { attempt() } ?: fallback
    } catch (error: CancellationException) {
        // Rethrown so the caller's cancellation still propagates.
        throw error
    } catch (error: Exception) {
        // Any failure other than cancellation yields the fallback.
        fallback
    }
