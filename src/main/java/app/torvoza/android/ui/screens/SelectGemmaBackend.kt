/*
 * Saves GEMMA as the preferred local backend in the app's preferences.
 */
package app.torvoza.android.ui.screens

import app.torvoza.android.AltTextApp
import app.torvoza.android.core.models.LocalBackend

internal suspend fun selectGemmaBackend(app: AltTextApp) {
    app.preferences.setLocalBackend(LocalBackend.GEMMA)
}
