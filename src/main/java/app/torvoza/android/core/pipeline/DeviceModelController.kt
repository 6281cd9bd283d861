/*
 * Tracks an on-device model's lifecycle as a StateFlow and serializes status checks, downloads and
 * local generation. A mutex guards each status query, but download releases it before collecting
 * progress, so downloadActive marks that long phase and makes refresh and describe skip work
 * meanwhile. Each catch of a cancellation publishes a Failed message before rethrowing, so a
 * cancel does not leave observers on Checking, Downloading or Generating.
 */
package app.torvoza.android.core.pipeline

import com.google.mlkit.genai.common.DownloadStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

class DeviceModelController(
	private val checkStatus: suspend () -> Int?,
) {
	private val mutableState =
		MutableStateFlow<DeviceModelState>(DeviceModelState.Checking)
	val state: StateFlow<DeviceModelState> = mutableState.asStateFlow()
	/**
	 * Held across status queries and describe's generation, but released before download collects
	 * its flow.
	 */
	private val operationLock = Mutex()

	/**
	 * Volatile because it is read by callers that may not hold the mutex, and cleared after the
	 * lock is gone.
	 */
	@Volatile
	private var downloadActive = false

	suspend fun refreshAvailability(): DeviceModelState {
		// If another operation holds the lock, this returns the last published state instead of
		// waiting.
		if (!operationLock.tryLock()) return mutableState.value
		return try {
			if (downloadActive) mutableState.value else checkAvailabilityLocked()
		} catch (cancellation: CancellationException) {
			mutableState.value =
				DeviceModelState.Failed(
					"The local model check was canceled. Check again when ready.",
				)
			throw cancellation
		} finally {
			operationLock.unlock()
		}
	}

	suspend fun download(downloadModel: () -> Flow<DownloadStatus>) {
		// A concurrent operation makes this call a no-op rather than queueing a second download.
		if (!operationLock.tryLock()) return
		try {
			if (downloadActive) return
			val current = checkAvailabilityLocked()
			// Only Downloadable or Downloading continue; any other freshly checked state is left
			// published and the call returns.
			if (
				current != DeviceModelState.Downloadable &&
				current != DeviceModelState.Downloading
			) {
				return
			}
			downloadActive = true
			mutableState.value = DeviceModelState.Downloading
		} catch (cancellation: CancellationException) {
			mutableState.value =
				DeviceModelState.Failed(
					"The model download check was canceled. Check again when ready.",
				)
			throw cancellation
		} finally {
			operationLock.unlock()
		}
		// The lock is already released so the lengthy flow does not block refreshes;
		// downloadActive now acts as the guard.
		try {
			val completed =
				withTimeoutOrNull(DEVICE_DOWNLOAD_TIMEOUT_MILLIS) {
					downloadModel().collect { status ->
						mutableState.value =
							when (status) {
								is DownloadStatus.DownloadFailed ->
									deviceModelFailure(status.e)
								DownloadStatus.DownloadCompleted ->
									DeviceModelState.Available
								else -> DeviceModelState.Downloading
							}
					}
					true
				}
			// A timeout yields null, and a flow that ends on progress events only leaves
			// Downloading; both become a resumable Failed.
			if (completed == null || mutableState.value == DeviceModelState.Downloading) {
				mutableState.value =
					DeviceModelState.Failed(
						"The model download has not finished. Check again to resume it; basic Vision remains available.",
					)
			}
		} catch (cancellation: CancellationException) {
			mutableState.value =
				DeviceModelState.Failed(
					"The model download was interrupted. Check again to resume it.",
				)
			throw cancellation
		} catch (error: Exception) {
			mutableState.value = deviceModelFailure(error)
		} finally {
			downloadActive = false
		}
	}

	suspend fun describe(
		generate: suspend () -> String?,
	): String? {
		// Unlike the other entry points, this waits for the lock, so a request queues behind a
		// running check.
		operationLock.lock()
		return try {
			if (downloadActive || checkAvailabilityLocked() != DeviceModelState.Available) {
				return null
			}
			mutableState.value = DeviceModelState.Generating
			val result =
				runDeviceModelAttempt(
					onFailure = { mutableState.value = it },
					attempt = generate,
				)
			// Only a non-null result restores Available.
			if (result != null) mutableState.value = DeviceModelState.Available
			result
		} catch (cancellation: CancellationException) {
			mutableState.value =
				DeviceModelState.Failed(
					"Local description was canceled. Try locally again when ready.",
				)
			throw cancellation
		} finally {
			operationLock.unlock()
		}
	}

	/**
	 * Every caller holds operationLock; observers see Checking until the queried state is
	 * published.
	 */
	private suspend fun checkAvailabilityLocked(): DeviceModelState {
		mutableState.value = DeviceModelState.Checking
		return queryDeviceModelState(checkStatus = checkStatus).also {
			mutableState.value = it
		}
	}
}
