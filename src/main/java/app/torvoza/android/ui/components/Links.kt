package app.torvoza.android.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Opens [url] in the user's default browser via an ACTION_VIEW intent. If no browser is
 * available it degrades to a toast instead of crashing.
 */
fun openLink(context: Context, url: String) {
    try {
        // Uri.parse does not validate the string. Only a missing handler is caught, so other
        // exceptions from startActivity still propagate.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(
            context,
            "No browser is available to open this link.",
            Toast.LENGTH_LONG,
        ).show()
    }
}

/**
 * Inline text link to an external reference. Clicking opens [url] in the default browser.
 * Exposed as a button with a click label so a screen-reader user is told the action, not
 * just the label.
 */
@Composable
fun ReferenceLink(
    text: String,
    url: String,
    modifier: Modifier = Modifier,
) {
    // LocalContext can only be read during composition, so the context is captured here for use
    // inside the click lambda.
    val context = LocalContext.current
    // The Box makes the touch target larger, while CenterStart keeps short text vertically centred
    // at the start edge.
    Box(
        modifier = modifier
            // Minimum 48 dp touch target.
            .heightIn(min = 48.dp)
            .clickable(
                onClickLabel = "open in browser",
                role = Role.Button,
            ) { openLink(context, url) },
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
