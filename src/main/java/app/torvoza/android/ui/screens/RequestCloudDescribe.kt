package app.torvoza.android.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.torvoza.android.core.pipeline.DreamerAltTextError
import app.torvoza.android.data.DescribePreferences

/**
 * Asks before the first upload: with cloud descriptions left today it opens the consent prompt,
 * otherwise it shows the quota message and nothing is sent.
 */
fun requestCloudDescribe(
    prefs: DescribePreferences.Snapshot,
    dreamerRemaining: MutableIntState,
    errorMessage: MutableState<String?>,
    showCloudPrompt: MutableState<Boolean>,
) {
    if (dreamerRemaining.intValue <= 0) {
        errorMessage.value = DreamerAltTextError.LOCAL_QUOTA_EXHAUSTED
        return
    }
    errorMessage.value = null
    // Consent already given skips the prompt; the screen then describes at once.
    showCloudPrompt.value = !prefs.cloudDescribeConsentAccepted
}
