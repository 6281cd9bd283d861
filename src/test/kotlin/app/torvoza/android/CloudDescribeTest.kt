/*
 * Robolectric UI tests that drive MainActivity through the cloud describe flow against a local
 * DescribeGateway, and call UrlConnectionFetcher directly. The gateway's endpoint goes into a
 * system property when the test instance is built, before any test method runs. Each test starts
 * with History and the DataStore cleared, and the gateway is closed afterwards. The node, text and
 * click helpers wait up to 20 seconds for a matching node and scroll it into view when needed.
 * describeLocally picks a PNG through a simulated picker result and waits for the local result.
 * The tests cover consent asked once, the local quota refusal, server refusals and withdrawn
 * consent.
 */
package app.torvoza.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import app.torvoza.android.core.pipeline.DreamerAltTextClient
import app.torvoza.android.core.pipeline.DreamerAltTextError
import app.torvoza.android.core.pipeline.DreamerGenerationBudget
import app.torvoza.android.core.pipeline.HttpRequest
import app.torvoza.android.core.pipeline.UrlConnectionFetcher
import app.torvoza.android.data.dataStore
import com.sun.net.httpserver.HttpServer
import gateway.DescribeGateway
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Cloud describe through MainActivity, against the gateway stand-in from stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CloudDescribeTest {
    /**
     * This field initializer runs when JUnit builds the test instance, so the property is already
     * set when the rule launches the activity.
     */
    private val gateway = DescribeGateway().also { System.setProperty(DreamerAltTextClient.ENDPOINT_PROPERTY, it.endpoint) }

    /**
     * The rule launches a fresh MainActivity for each test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * These getters read the rule's current activity on each use, not a value captured when the
     * instance was built.
     */
    private val activity get() = compose.activity
    private val app get() = activity.application as AltTextApp

    @Before
    fun startEmpty() {
        // runBlocking makes both clears finish before the test body starts clicking.
        runBlocking {
            app.database.historyDao().clear()
            app.dataStore.edit { it.clear() }
        }
    }

    @After
    fun stopGateway() {
        // Clearing the property keeps one test's endpoint from reaching the next test instance.
        gateway.close()
        System.clearProperty(DreamerAltTextClient.ENDPOINT_PROPERTY)
    }

    /**
     * The helper waits up to 20,000 ms for at least one match and uses the first. It scrolls only
     * when a match has a scrollable ancestor, because performScrollTo needs one.
     */
    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val found = compose.onAllNodes(matcher)[0]
        val scrolled = compose.onAllNodes(matcher and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()
        return if (scrolled) found.performScrollTo() else found
    }

    /**
     * A substring match, so counts and messages can be checked by their stable part.
     */
    private fun text(value: String) = node(hasText(value, substring = true))

    /**
     * The label must match exactly, and inDialog separates the dialog's "Use cloud" button from
     * the screen's button of the same text.
     */
    private fun click(label: String, inDialog: Boolean = false) =
        node(hasText(label) and hasClickAction() and if (inDialog) hasAnyAncestor(isDialog()) else !hasAnyAncestor(isDialog()))
            .performClick()

    /**
     * The default expects the full daily allowance, 10, in the remaining-count line.
     */
    private fun describeLocally(remaining: Int = DreamerGenerationBudget.DAILY_LIMIT) {
        click(activity.getString(R.string.choose_photo))
        // The file is written after the click; the picker's result is delivered by receiveResult
        // below.
        val file = File(activity.cacheDir, "picked.png").apply { writeBytes(textImagePng("OPEN DAILY")) }
        compose.waitForIdle()
        // Takes the intent the choose-photo click started, so the result is matched to that
        // request.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // "Local Vision" appearing shows that the local description has finished.
        text("Local Vision")
        text("$remaining free cloud descriptions left today")
    }

    /**
     * Unlike text, this check does not wait, so it reports whether the prompt is showing right
     * now.
     */
    private fun promptShown() = compose.onAllNodes(hasText("Cloud describe uploads this photo", substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun cloudDescribesAfterConsentAndAsksOnlyOnce() {
        // The first tap on "Use cloud" must open the consent prompt, and its dialog button accepts
        // and uploads.
        describeLocally()
        click("Use cloud")
        text("Cloud describe uploads this photo")
        click("Use cloud", inDialog = true)
        text("A wide picture, mostly")
        text("Cloud")
        text("Standards report")
        text("9 free cloud descriptions left today")
        // Accepting in the dialog must persist consent in preferences.
        assertTrue(runBlocking { app.preferences.flow.first().cloudDescribeConsentAccepted })

        // With consent stored, the second tap uploads without a prompt and the count drops from 9
        // to 8.
        click("Use cloud")
        assertTrue(!promptShown())
        text("8 free cloud descriptions left today")
    }

    @Test
    fun theEleventhCloudDescriptionOfADayIsRefusedLocally() {
        // Using up all DAILY_LIMIT descriptions before any photo leaves 0, so requestCloudDescribe
        // shows the quota message and never opens the prompt.
        DreamerGenerationBudget.create(activity).record(DreamerGenerationBudget.DAILY_LIMIT)
        describeLocally(remaining = 0)
        click("Use cloud")
        text(DreamerAltTextError.LOCAL_QUOTA_EXHAUSTED)
        assertTrue(!promptShown())
        text("Local Vision")
    }

    @Test
    fun aRefusedRequestShowsThePublicMessageAndKeepsTheLastResult() {
        // A hop that drops the image on its way, so the stand-in sees a body with none and refuses it.
        val relay = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // The relay copies the gateway's status, body and correlation header back unchanged,
            // so only the missing image differs from a direct call.
            createContext("/") { exchange ->
                val body = JSONObject(exchange.requestBody.readBytes().decodeToString()).apply { remove("image") }
                val upstream = (URL(gateway.endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = upstream.responseCode
                // For error statuses HttpURLConnection gives the body through errorStream and
                // inputStream throws, so errorStream is tried first.
                val answer = (upstream.errorStream ?: upstream.inputStream).readBytes()
                exchange.responseHeaders.add("x-correlation-id", upstream.getHeaderField("x-correlation-id"))
                exchange.sendResponseHeaders(status, answer.size.toLong())
                exchange.responseBody.use { it.write(answer) }
            }
            start()
        }
        // Port 0 let the system pick a free port; pointing the endpoint at it sends the app's
        // upload through the relay.
        System.setProperty(DreamerAltTextClient.ENDPOINT_PROPERTY, "http://127.0.0.1:${relay.address.port}/")
        // Consent is preset so the tap uploads at once without a prompt.
        runBlocking { app.preferences.setCloudDescribeConsent(true) }
        try {
            describeLocally()
            click("Use cloud")
            // The refusal shows the generic message followed by a reference, while the earlier
            // local result stays on screen.
            text(DreamerAltTextError.GENERIC_SERVER_ISSUE + " Reference: ")
            text("Local Vision")
            // A refused request must leave the count at 10.
            text("10 free cloud descriptions left today")
        } finally {
            relay.stop(0)
        }
    }

    @Test
    fun withdrawnConsentIsAskedForAgain() {
        runBlocking { app.preferences.setCloudDescribeConsent(true) }
        click(activity.getString(R.string.tab_settings))
        click("Withdraw cloud consent")
        // The Settings screen's write is cancelled if the tab changes first.
        compose.waitUntil(20_000) { !runBlocking { app.preferences.flow.first().cloudDescribeConsentAccepted } }
        // Back on the editor tab, a new photo and tap must ask for consent again.
        click(activity.getString(R.string.tab_alt_text))
        describeLocally()
        click("Use cloud")
        text("Cloud describe uploads this photo")
    }

    @Test
    fun fetcherMapsARefusalToItsErrorAndCorrelationId() {
        // Posting a body with no image straight to the gateway must raise RemoteFailure carrying
        // status 400, the gateway's message and a correlation ID.
        val refusal = assertThrows(DreamerAltTextError.RemoteFailure::class.java) {
            UrlConnectionFetcher().data(HttpRequest(gateway.endpoint, "POST", mapOf("Content-Type" to "application/json"), """{"detail":"brief"}""".toByteArray()))
        }
        assertEquals(400, refusal.failure.statusCode)
        assertEquals("The request has no image.", refusal.failure.message)
        val reference = refusal.failure.correlationID!!
        // userMessage must equal publicMessage for that status and reference and end with the
        // reference sentence.
        assertEquals(DreamerAltTextError.publicMessage(400, reference), refusal.userMessage)
        assertTrue(refusal.userMessage.endsWith("Reference: $reference."))

        // An error status with no body at all is still the same refusal, with no message.
        val silent = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // A length of -1 sends the 503 headers with no body at all.
            createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
            start()
        }
        try {
            val empty = assertThrows(DreamerAltTextError.RemoteFailure::class.java) {
                UrlConnectionFetcher().data(HttpRequest("http://127.0.0.1:${silent.address.port}/"))
            }
            assertEquals(503, empty.failure.statusCode)
            // With no body there is no message, but the status is still kept.
            assertEquals(null, empty.failure.message)
        } finally {
            silent.stop(0)
        }
    }
}
