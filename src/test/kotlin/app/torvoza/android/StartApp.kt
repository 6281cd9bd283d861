package app.torvoza.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import app.torvoza.android.core.pipeline.DreamerAltTextClient
import gateway.DescribeGateway
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command's launcher (README, "Start the app"): Robolectric is the host here, so this
 * starts the describe gateway stand-in, points the app at it, starts AltTextApp and MainActivity
 * with the stand-ins from stubs/ and saves a PNG of each tab under target/screens/. Not part of
 * `mvn test`: its name matches no test pattern.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    private val gateway = DescribeGateway().also {
        System.setProperty(DreamerAltTextClient.ENDPOINT_PROPERTY, it.endpoint)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val screens = File("target/screens").apply { mkdirs() }
        val tabs = listOf(R.string.tab_alt_text, R.string.tab_history, R.string.tab_settings)
        for (tab in tabs) {
            val title = compose.activity.getString(tab)
            compose.onNode(hasText(title) and hasClickAction()).performClick()
            compose.waitForIdle()
            val png = File(screens, "${title.lowercase().replace(' ', '-')}.png")
            png.outputStream().use {
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("Saved ${png.absolutePath}")
        }
        gateway.close()
    }
}
