/*
 * Runs on-device ML Kit GenAI calls under time limits and turns their outcomes into
 * DeviceModelState values. runDeviceModelAttempt wraps one generation call and reports a Failed
 * state through onFailure, while queryDeviceModelState maps a numeric feature status to a state.
 * Both rethrow cancellation and send other exceptions to deviceModelFailure, which finds an error
 * code in the cause chain and picks a user message. Two helpers size the output token budget and
 * trim a reply to its last full sentence.
 */
package app.torvoza.android.core.pipeline

import android.graphics.Bitmap
import app.torvoza.android.core.models.AltTextOptions
import app.torvoza.android.core.models.ComposerKind
import com.google.mlkit.genai.common.GenAiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Implementations return null when there is no description; the default timeout of 101 seconds
 * exceeds the 90-second attempt limit below.
 */
interface DeviceModelRuntime {
    val composerKind: ComposerKind
        get() = ComposerKind.DEVICE_MODEL

    val timeoutMillis: Long
        get() = 101_000L

    suspend fun describe(image: Bitmap, options: AltTextOptions): String?
}

internal const val DEVICE_DOWNLOAD_TIMEOUT_MILLIS = 300_000L
internal const val DEVICE_MODEL_MAX_OUTPUT_TOKENS = 256
internal const val DEVICE_MODEL_TIMEOUT_MILLIS = 90_000L
internal const val DEVICE_STATUS_TIMEOUT_MILLIS = 10_000L

internal suspend fun <T> runDeviceModelAttempt(
    timeoutMillis: Long = DEVICE_MODEL_TIMEOUT_MILLIS,
    onFailure: (DeviceModelState.Failed) -> Unit = {},
    attempt: suspend () -> T?
): T? =
    try {
        // A timeout and a null result both yield null and the same Failed message.
        withTimeoutOrNull(timeoutMillis) { attempt() }
            .also {
                if (it == null) {
                    onFailure(
                        DeviceModelState.Failed(
                            "The local model did not finish in time or returned no description. " +
                                "Try locally again; this result uses basic Vision."
                        )
                    )
                }
            }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation stops the caller rather than being reported as a model
        // failure.
        throw e
    } catch (e: Exception) {
        // Other errors become a Failed state that is passed to onFailure, and the call returns
        // null.
        deviceModelFailure(e).also(onFailure)
        null
    }

internal suspend fun queryDeviceModelState(
    timeoutMillis: Long = DEVICE_STATUS_TIMEOUT_MILLIS,
    checkStatus: suspend () -> Int?
): DeviceModelState =
    try {
        // Feature status codes as returned by the ML Kit status check.
        when (withTimeoutOrNull(timeoutMillis) { checkStatus() }) {
            // A timeout gives null, which falls to the else branch like any code outside 0 to 3.
            3 -> DeviceModelState.Available
            1 -> DeviceModelState.Downloadable
            2 -> DeviceModelState.Downloading
            0 -> DeviceModelState.Unavailable
            else -> DeviceModelState.Failed(
                "The local model check did not finish. Check again when the phone is ready."
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        deviceModelFailure(e)
    }

internal fun deviceModelFailure(error: Exception): DeviceModelState.Failed {
    // The status code may sit anywhere in the cause chain, so look at the first few links.
    val chain = generateSequence<Throwable>(error) { it.cause }.take(8).toList()
    // Only the first GenAiException among those links supplies errorCode.
    val genai = chain.filterIsInstance<GenAiException>().firstOrNull()
    // A 606 mentioned in any message wins; otherwise use the GenAiException's code.
    val code = chain.firstNotNullOfOrNull { link ->
        if (link.message?.contains("606") == true) 606 else null
    } ?: genai?.errorCode
    // For example, a GenAiException with code 9 and no '606' in any message selects the
    // limiting-use text.
    val message = when (code) {
        606, 8 -> "The system has not made this local model available (code $code). " +
            "Check Android and AICore updates, then check again. Some phone models are not supported."
        30 -> "Keep Alt Text open while the local model runs, then try locally again."
        9, 27 -> "The system is limiting local model use right now. Let the phone rest, " +
            "then try locally again."
        501 -> "The local model needs more free storage. Free some space, then retry the download."
        604, -101 -> "The local model needs an Android or AICore update. Update the phone, then check again."
        -102, 12 -> "The local model could not read this photo (code $code). " +
            "Try a different photo; basic Vision remains available."
        else -> when {
            // An IllegalArgumentException without a GenAiException carries no service code.
            genai == null && error is IllegalArgumentException ->
                "The local model did not accept this request. Choose a shorter length " +
                    "and try locally again; basic Vision remains available."
            code == null ->
                "The local model could not finish this description. " +
                    "Try locally again; basic Vision remains available."
            else ->
                "The local model could not finish this description (code $code). " +
                    "Try locally again; basic Vision remains available."
        }
    }
    return DeviceModelState.Failed(message, code)
}

/**
 * Half the cap plus 64, clamped to 128..256: 150 gives 139, 1000 gives 564 clamped to 256, and 100
 * gives 114 raised to 128.
 */
internal fun deviceModelMaxOutputTokens(maxLength: Int): Int =
    (maxLength / 2 + 64).coerceIn(128, DEVICE_MODEL_MAX_OUTPUT_TOKENS)

internal fun trimToLastCompleteSentence(text: String): String {
    // This returns -1 when there is no '.', '!' or '?', which fails the check below, so the text
    // stays whole.
    val lastBoundary = text.indexOfLast { it == '.' || it == '!' || it == '?' }
    // The text is cut only at a boundary in the second half: in 100 characters, a period at index
    // 70 keeps 71 characters, while one at index 30 keeps all of them.
    return if (lastBoundary >= text.length / 2) {
        text.substring(0, lastBoundary + 1)
    } else {
        text
    }
}
