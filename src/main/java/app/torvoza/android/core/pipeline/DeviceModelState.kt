/*
 * Closed set of seven states; being sealed lets a when over DeviceModelState cover every case
 * without an else branch.
 */
package app.torvoza.android.core.pipeline

sealed interface DeviceModelState {
    data object Checking : DeviceModelState
    data object Available : DeviceModelState
    data object Downloadable : DeviceModelState
    data object Downloading : DeviceModelState
    data object Generating : DeviceModelState
    data object Unavailable : DeviceModelState
    /**
     * The only state that carries data; code is null when no code is given.
     */
    data class Failed(val message: String, val code: Int? = null) : DeviceModelState
}
