/*
 * Asks the device model to re-check its availability, the same call checkModelAvailability makes.
 */
package app.torvoza.android.ui.screens

import app.torvoza.android.AltTextApp

internal suspend fun refreshModelAvailability(app: AltTextApp) {
    app.deviceModel.refreshAvailability()
}
