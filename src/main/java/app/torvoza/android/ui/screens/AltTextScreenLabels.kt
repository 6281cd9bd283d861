/*
 * Holds ready-made composable content lambdas for the alt-text screen's buttons, text field and
 * consent dialog, so callers pass them as slots instead of building labels inline. Most take a
 * RowScope receiver and so fit row-based slots such as button content; the field label and consent
 * text need no receiver. Labels with an icon follow one pattern: a decorative icon, an 8 dp
 * spacer, then the text. Some text comes from string resources, the rest is fixed English.
 */
package app.torvoza.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.torvoza.android.R

// Static composable content lambdas shared by AltTextScreen.
internal object AltTextScreenLabels {
    /**
     * Each value is created once as a field of the object, so every use passes the same lambda
     * instance.
     */
    internal val useOnDeviceLabel: @Composable RowScope.() -> Unit =
        {
            Text("Use on-device")
        }

    internal val cancelLabel: @Composable RowScope.() -> Unit =
        {
            Text("Cancel")
        }

    /**
     * The host, the daily cloud limit and the on-device promise appear only in this literal;
     * nothing here reads them from the code that uploads or counts requests, so a change to either
     * side must be matched here by hand.
     */
    internal val cloudConsentText: @Composable () -> Unit =
        {
            Text("Cloud describe uploads this photo to api.describe-service.example for a richer write-up. You get 10 free cloud descriptions per day. On-device describe never leaves this phone.")
        }

    /**
     * Reads its text through stringResource, so it can only be invoked inside composition, like
     * every label here.
     */
    internal val replacePhotoLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.replace),
            )
        }

    /**
     * The icon has a null contentDescription because the Text beside it already names the action;
     * giving the icon one too would make the label read twice.
     */
    internal val choosePhotoLabel: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.AddPhotoAlternate,
                contentDescription = null,
            )
            Spacer(
                modifier = Modifier.size(8.dp),
            )
            Text(
                text = stringResource(R.string.choose_photo),
            )
        }

    internal val takePhotoLabel: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.PhotoCamera,
                contentDescription = null,
            )
            Spacer(
                modifier = Modifier.size(8.dp),
            )
            Text(
                text = stringResource(R.string.take_photo),
            )
        }

    internal val pasteLabel: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.ContentPaste,
                contentDescription = null,
            )
            Spacer(
                modifier = Modifier.size(8.dp),
            )
            Text(
                text = stringResource(R.string.paste),
            )
        }

    internal val savePhotoLabel: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Download,
                contentDescription = null,
            )
            Spacer(
                modifier = Modifier.size(8.dp),
            )
            Text(
                text = stringResource(R.string.save_photo),
            )
        }

    /**
     * Plain text only, with no icon, unlike the photo actions above.
     */
    internal val setUpGemmaLabel: @Composable RowScope.() -> Unit =
        {
            Text("Set up Gemma offline descriptions")
        }

    internal val cancelLocalDescriptionLabel: @Composable RowScope.() -> Unit =
        {
            Text("Cancel local description")
        }

    /**
     * Has no RowScope receiver, so it fits a text field's label slot rather than a button's
     * content.
     */
    internal val altTextFieldLabel: @Composable () -> Unit =
        {
            Text("Alt text")
        }

    /**
     * Uses the icon pattern but with fixed text instead of a string resource.
     */
    internal val reportLabel: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Flag,
                contentDescription = null,
            )
            Spacer(
                modifier = Modifier.size(8.dp),
            )
            Text("Report this description")
        }

    internal val tryLocallyLabel: @Composable RowScope.() -> Unit =
        {
            Text("Try locally")
        }

    internal val useCloudLabel: @Composable RowScope.() -> Unit =
        {
            Text("Use cloud")
        }

    /**
     * Renders exactly what tryLocallyLabel renders; as a separate value, its text can change
     * without touching the other button.
     */
    internal val tryLocallyAfterCloudErrorLabel: @Composable RowScope.() -> Unit =
        {
            Text("Try locally")
        }

    /**
     * Same text as useCloudLabel, kept apart so the confirm button's wording can change alone.
     */
    internal val useCloudConfirmLabel: @Composable RowScope.() -> Unit =
        {
            Text("Use cloud")
        }

    internal val shareLabel: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Share,
                contentDescription = null,
            )
            Spacer(
                modifier = Modifier.size(8.dp),
            )
            Text(
                text = stringResource(R.string.share),
            )
        }

    /**
     * Fixed-text label with no icon, like the other local-model actions.
     */
    internal val downloadDeviceModelLabel: @Composable RowScope.() -> Unit =
        {
            Text("Download device model")
        }

    /**
     * Plain fixed-text label with no icon.
     */
    internal val checkAgainLabel: @Composable RowScope.() -> Unit =
        {
            Text("Check again")
        }
}
