/*
 * Builds a no-argument callback that forwards a preferences snapshot and the shared UI state
 * holders to requestCloudDescribe.
 */
package app.torvoza.android.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.torvoza.android.data.DescribePreferences

/**
 * The snapshot is captured when the callback is built, so a callback kept across preference
 * changes still uses the older snapshot.
 */
fun cloudDescribeAction(
    prefs: DescribePreferences.Snapshot,
    dreamerRemaining: MutableIntState,
    errorMessage: MutableState<String?>,
    showCloudPrompt: MutableState<Boolean>,
): () -> Unit = { requestCloudDescribe(prefs, dreamerRemaining, errorMessage, showCloudPrompt) }
