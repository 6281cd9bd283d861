/*
 * Drives MainActivity under Robolectric on a fixed 411 by 891 dp screen and acts as a user would:
 * it finds nodes by text, content description or semantics actions and clicks them. Each test
 * picks, captures or pastes a PNG drawn by textImagePng and waits for the description the app
 * writes. It then switches tabs or checks the history database, the preferences store, the
 * clipboard or the intents the activity started. The node helper waits up to 20 seconds for a
 * match, so a bare lookup also works as an assertion. Activities started for a result are answered
 * through the activity's shadow, oldest first, so answers must follow the order of launches.
 */
package app.torvoza.android

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import androidx.datastore.preferences.core.edit
import app.torvoza.android.core.models.ImageTypeOverride
import app.torvoza.android.core.models.LengthPreset
import app.torvoza.android.core.models.LocalBackend
import app.torvoza.android.core.models.Tone
import app.torvoza.android.data.dataStore
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs of the Alt text, History and Settings screens, through MainActivity as it starts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, so each access reads the rule's activity at that moment
     * and not one captured at construction.
     */
    private val activity get() = compose.activity
    private val app get() = activity.application as AltTextApp
    /**
     * One PNG that several tests reuse, so the save test can compare the bytes written to a file
     * with exactly these bytes.
     */
    private val photo = textImagePng("OPEN DAILY")

    // The database and the preferences store are process-wide, so each test starts them empty.
    @Before
    fun startEmpty() {
        runBlocking {
            app.database.historyDao().clear()
            app.dataStore.edit { it.clear() }
        }
    }

    /**
     * Waits up to 20 seconds for at least one match and takes the first one. If any match sits
     * inside a scrollable ancestor, that first node is scrolled into view before it is returned.
     * Callers then click it, replace its text or use the lookup alone as an assertion that the
     * node appeared.
     */
    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val found = compose.onAllNodes(matcher)[0]
        val scrolled = compose.onAllNodes(matcher and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()
        return if (scrolled) found.performScrollTo() else found
    }

    /**
     * With substring true the value only has to appear inside a node's text, which the tests use
     * for descriptions whose wording after a fixed start may vary.
     */
    private fun text(value: String, substring: Boolean = false) = node(hasText(value, substring = substring))

    /**
     * Requiring a click action as well as the text means that a label shown both as plain text and
     * on a button resolves to the button.
     */
    private fun click(label: String) = node(hasText(label) and hasClickAction()).performClick()

    /**
     * The reverse of node: waits until no node contains the text as a substring, and the wait
     * throws on timeout instead of returning false.
     */
    private fun gone(value: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(value, substring = true)).fetchSemanticsNodes().isEmpty() }

    /**
     * Tabs are found by their string resource, so the lookup follows whatever title the resources
     * give.
     */
    private fun tab(title: Int) = click(activity.getString(title))

    /** Answers the activity the screen started last, as the picker, camera or file saver would. */
    private fun answer(resultCode: Int = Activity.RESULT_OK, data: Intent? = null): Intent {
        // Waiting for idle first lets the preceding click finish its launch, so the shadow has the
        // intent queued before it is asked for it.
        compose.waitForIdle()
        // Removes the oldest queued started-for-result intent, so a second launch must not be
        // queued ahead of the one being answered.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    private fun choosePhoto(bytes: ByteArray = photo) {
        // The button shows one label before any photo is loaded and another after, so the label is
        // chosen from what the screen shows now. The check looks for the literal "Replace photo",
        // and the click uses the replace string resource.
        click(activity.getString(if (compose.onAllNodes(hasText("Replace photo")).fetchSemanticsNodes().isEmpty()) R.string.choose_photo else R.string.replace))
        // nanoTime gives each pick its own file, so a second pick in the same test does not
        // overwrite the first one.
        val file = File(activity.cacheDir, "picked-${System.nanoTime()}.png").apply { writeBytes(bytes) }
        answer(data = Intent().setData(Uri.fromFile(file)))
    }

    /**
     * The alt text field is taken as the first node that accepts text input.
     */
    private fun altTextField() = node(hasSetTextAction())

    @Test
    fun choosePhotoDescribesItWithReportAndKeepsItInHistory() {
        choosePhoto()
        // Matches the start of the quoted recognised text and stops before the closing quote.
        text("Text reads: \"OPEN DAILY", substring = true)
        text("Standards report")
        text("Local Vision")
        // The same text on the History tab shows that the run was stored.
        tab(R.string.tab_history)
        text("Text reads: \"OPEN DAILY", substring = true)
    }

    @Test
    fun takePhotoDescribesWhatTheCameraWroteAndReportsAFailedCapture() {
        click(activity.getString(R.string.take_photo))
        compose.waitForIdle()
        // peek leaves the camera intent queued so that answer can still take it. The test writes
        // the PNG itself to the EXTRA_OUTPUT Uri, which is where the camera would have written.
        val camera = shadowOf(activity).peekNextStartedActivityForResult().intent
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        activity.contentResolver.openOutputStream(output)!!.use { it.write(photo) }
        answer()
        text("Text reads: \"OPEN DAILY", substring = true)

        click(activity.getString(R.string.take_photo))
        // A canceled result with no image must show the capture-failed message rather than a
        // description.
        answer(Activity.RESULT_CANCELED)
        text(activity.getString(R.string.camera_capture_failed))
    }

    @Test
    fun pasteDescribesTheClipboardImageAndSaysWhenThereIsNone() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Plain text is not an image, so paste reports that the clipboard holds none.
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "just words"))
        click(activity.getString(R.string.paste))
        text("There is no image on the clipboard", substring = true)

        val file = File(activity.cacheDir, "copied.png").apply { writeBytes(photo) }
        // A raw Uri clip that points to a PNG file is read as an image, and the earlier message
        // must then go away.
        clipboard.setPrimaryClip(ClipData.newRawUri("photo", Uri.fromFile(file)))
        click(activity.getString(R.string.paste))
        text("Text reads: \"OPEN DAILY", substring = true)
        gone("There is no image on the clipboard")
    }

    @Test
    fun editedTextAndLengthFollowInTheReportAndActionsHandItOn() {
        choosePhoto()
        text("Text reads: \"OPEN DAILY", substring = true)
        // The 29-character replacement is counted against the current limit of 2000.
        altTextField().performTextReplacement("A shop sign reads open daily.")
        text("Output is 29 of 2000 characters.")

        // Picking Brief (150) describes the photo again and adds a second history row. The newest
        // row's text is what the counter, copy, share and report must all carry from here on.
        click("Brief (150)")
        text("WAI guidance: Brief (150)")
        val history = app.database.historyDao()
        compose.waitUntil(20_000) { runBlocking { history.getAll().size } == 2 }
        // getAll returns the newest entry first, the same order DataTest checks, so first() is the
        // brief re-description.
        val described = runBlocking { history.getAll().first().describeText }
        text("Output is ${described.length} of 150 characters.")

        click(activity.getString(R.string.copy))
        text(activity.getString(R.string.copied))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(described, clipboard.primaryClip!!.getItemAt(0).text.toString())

        click(activity.getString(R.string.share))
        // Share starts a chooser that returns no result, and the text travels inside the wrapped
        // EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(described, share.getStringExtra(Intent.EXTRA_TEXT))

        click(activity.getString(R.string.save_photo))
        val saved = File(activity.cacheDir, "saved.png")
        // Answering the save request with a cache-file Uri lets the test compare the saved bytes
        // with the original PNG byte for byte.
        answer(data = Intent().setData(Uri.fromFile(saved)))
        text(activity.getString(R.string.photo_saved))
        assertArrayEquals(photo, saved.readBytes())

        click("Report this description")
        click("Send report by email")
        val email = shadowOf(activity).nextStartedActivity
        // The email body must name the composer on its own line and include the described text.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Written by: Local Vision description\n"))
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains(described))
    }

    @Test
    fun historyDeletesOneClearsAllAndReportsAnEntry() {
        choosePhoto()
        text("Text reads: \"OPEN DAILY", substring = true)
        // Two picks create two history entries, and History lists the newer one, CLOSED, first.
        choosePhoto(textImagePng("CLOSED"))
        text("Text reads: \"CLOSED", substring = true)
        tab(R.string.tab_history)
        text("Text reads: \"OPEN DAILY", substring = true)

        // Because node takes the first match, both the report button and Delete act on the CLOSED
        // entry.
        node(hasContentDescription("Report this description")).performClick()
        text("What is wrong with it?")
        click("Cancel")
        node(hasContentDescription("Delete")).performClick()
        // gone confirms that CLOSED was removed, and the next lookup confirms that OPEN DAILY
        // stayed.
        gone("CLOSED")
        text("Text reads: \"OPEN DAILY", substring = true)
        click("Clear all")
        text(activity.getString(R.string.no_history))
    }

    @Test
    fun settingsAreStoredAndUsedByTheNextDescription() {
        tab(R.string.tab_settings)
        click("Literary")
        click("Brief (150)")
        click("Decorative")
        // The wait watches the last click's value, Decorative, before the snapshot is read and
        // checked for the tone and length.
        compose.waitUntil(20_000) { runBlocking { app.preferences.flow.first().imageTypeOverride } == ImageTypeOverride.DECORATIVE }
        val stored = runBlocking { app.preferences.flow.first() }
        assertEquals(Tone.LITERARY to LengthPreset.BRIEF_WAI, stored.tone to stored.lengthPreset)

        tab(R.string.tab_alt_text)
        choosePhoto()
        text("Marked decorative", substring = true)
        text("WAI guidance: Brief (150)")
        // A decorative image gets empty alt text, so the counter reads 0 of the 150 the brief
        // preset allows.
        text("Output is 0 of 150 characters.")
    }

    @Test
    fun systemModelOffersItsDownloadThenWritesTheDescriptionAndTryLocallyAsksItAgain() {
        choosePhoto()
        // The basic description comes first and offers the device model download. After the
        // download, the text is rewritten under Enhanced local and mentions the 640 by 200 size
        // that textImagePng uses by default.
        text("The device model is not downloaded yet", substring = true)
        click("Download device model")
        text("Enhanced local")
        text("640 by 200 pixels", substring = true)

        click("Try locally")
        val history = app.database.historyDao()
        // Try locally adds a third history row, and the newest one must record the DEVICE_MODEL
        // composer.
        compose.waitUntil(20_000) { runBlocking { history.getAll().size } == 3 }
        assertEquals("DEVICE_MODEL", runBlocking { history.getAll().first().composerKind })
        text("Enhanced local")
        gone("Using basic Vision, as requested.")
    }

    @Test
    fun aComplexImageShowsItsLongerDescriptionHereAndInHistory() {
        tab(R.string.tab_settings)
        // The Complex override makes the result carry a longer description that includes the
        // recognised text, and both screens must show it.
        click("Complex")
        compose.waitUntil(20_000) { runBlocking { app.preferences.flow.first().imageTypeOverride } == ImageTypeOverride.COMPLEX }
        tab(R.string.tab_alt_text)
        choosePhoto(textImagePng("SALES 2026 UP"))
        text("See longer description", substring = true)
        text("Longer description")
        text("Text content: SALES 2026 UP", substring = true)
        tab(R.string.tab_history)
        text("Longer description")
        text("Text content: SALES 2026 UP", substring = true)
    }

    @Test
    fun gemmaWithoutAModelOffersSetupAndAWrongImportFailsItsChecksum() {
        tab(R.string.tab_settings)
        click("Gemma · offline")
        compose.waitUntil(20_000) { runBlocking { app.preferences.flow.first().localBackend } == LocalBackend.GEMMA }
        tab(R.string.tab_alt_text)
        click("Set up Gemma offline descriptions")
        text("Gemma is not downloaded")

        click("Download Gemma 4 E2B once (2,588 MB)")
        // The download asks for confirmation first, and Cancel must close that dialog without
        // starting anything.
        text("Download about 2.5 GB?")
        click("Cancel")
        gone("Download about 2.5 GB?")

        click("Import local Gemma file")
        // A 13-byte text file cannot match the model checksum, so the import fails and the status
        // changes to needing attention.
        val file = File(activity.cacheDir, "not-gemma.litertlm").apply { writeText("not the model") }
        answer(data = Intent().setData(Uri.fromFile(file)))
        text("The model checksum did not match", substring = true)
        text("Gemma needs attention")

        // Removing the files resets the status to not downloaded and hides the remove action.
        click("Remove model and cancel imports")
        click("Remove files")
        text("Gemma is not downloaded")
        gone("Remove model and cancel imports")
    }
}
