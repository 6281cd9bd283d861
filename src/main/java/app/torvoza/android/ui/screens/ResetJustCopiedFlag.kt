package app.torvoza.android.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// Clears the brief "copied" confirmation after a short delay.
internal suspend fun resetJustCopiedFlag(justCopied: MutableState<Boolean>) {
    // delay is cancellable, so cancelling the caller here leaves the flag true.
    delay(1800)
    justCopied.value = false
}
