/*
 * Asks the device model to refresh its availability and suspends until that call returns.
 */
package app.torvoza.android.ui.screens

import app.torvoza.android.AltTextApp

internal suspend fun checkModelAvailability(app: AltTextApp) {
    app.deviceModel.refreshAvailability()
}
