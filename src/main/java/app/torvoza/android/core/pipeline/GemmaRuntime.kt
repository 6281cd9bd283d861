/*
 * Runs an on-device Gemma model through LiteRT-LM to describe images, and also downloads, imports,
 * verifies, removes and loads the model file. Each public operation claims one shared session
 * flag, runs its body on a single worker thread, then publishes a resting status and releases the
 * flag; an operation started while another holds the session is dropped. Cancellation sets a flag
 * that the work polls between steps, while a separate interrupter thread disconnects the active
 * HTTP connection and cancels the live conversation. Progress and results are exposed as a
 * StateFlow of GemmaStatus, and the engine is closed after errors, cancellation or a pending
 * unload.
 */
package app.torvoza.android.core.pipeline

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import app.torvoza.android.core.models.AltTextOptions
import app.torvoza.android.core.models.ComposerKind
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.SamplerConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

internal class GemmaRuntime(private val context: Context) : DeviceModelRuntime {
    private val store = GemmaModelStore(context.noBackupFilesDir)
    /**
     * Engine loading, file work and describing all run here one at a time, so engine is only
     * created and closed on this thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * A separate thread lets cancel disconnect or interrupt work while the worker is blocked in a
     * network read or a native call.
     */
    private val interrupter = Executors.newSingleThreadExecutor()
    private val occupied = AtomicBoolean(false)
    private val cancelled = AtomicBoolean(false)
    /**
     * Set by unload; whichever worker task ends next closes the engine and clears it.
     */
    private val releaseRequested = AtomicBoolean(false)
    private val sessionLock = Any()
    /**
     * Incremented on every claim, so a cancel carrying an older id is ignored once a newer
     * operation has started.
     */
    private val operationId = AtomicLong()
    private var engine: Engine? = null
    /**
     * Volatile because the interrupter thread reads it while the worker assigns it.
     */
    @Volatile private var connection: HttpURLConnection? = null
    private var conversation: Conversation? = null
    private val mutableState = MutableStateFlow(GemmaStatus(GemmaStage.CHECKING))
    val state: StateFlow<GemmaStatus> = mutableState.asStateFlow()
    override val composerKind = ComposerKind.GEMMA
    override val timeoutMillis = 240_000L

    init { refresh() }

    /**
     * Reads installed and hasFiles from disk on every call. If a cancel is pending and the new
     * status is busy, STOPPING is shown instead, so late progress updates cannot hide the
     * cancellation.
     */
    private fun status(stage: GemmaStage, message: String = "", bytes: Long = 0L) {
        mutableState.value = GemmaStatus(stage, message, bytes, installed = store.isInstalled(), hasFiles = store.hasFiles()).let {
            if (cancelled.get() && it.busy) it.copy(
                stage = GemmaStage.STOPPING,
                message = "Your request is canceled. Waiting for native work to stop before releasing memory."
            ) else it
        }
    }

    /**
     * Returns null while another operation holds the session; otherwise clears any earlier cancel
     * and returns the next id, for example 4 becomes 5.
     */
    private fun claim(): Long? = synchronized(sessionLock) {
        if (!occupied.compareAndSet(false, true)) null else {
            cancelled.set(false)
            operationId.incrementAndGet()
        }
    }

    /**
     * The final status is published before the session is released, so a new claim cannot start
     * before this status appears.
     */
    private fun finish(failure: String? = null) = synchronized(sessionLock) {
        status(failure?.let { GemmaStage.FAILED } ?: resting(), failure.orEmpty())
        occupied.set(false)
    }

    /**
     * Checks in priority order: a loaded engine, then a verified install, then an unverified model
     * file, then nothing.
     */
    private fun resting() = when {
        engine != null -> GemmaStage.READY
        store.isInstalled() -> GemmaStage.COLD
        store.model.exists() -> GemmaStage.UNVERIFIED
        else -> GemmaStage.MISSING
    }

    /**
     * Runs the status check on the worker; if the session is busy it does nothing, because that
     * operation's finish publishes the status.
     */
    fun refresh() {
        claim() ?: return
        worker.execute { finish() }
    }

    private fun checkCancelled() {
        if (cancelled.get()) throw CancellationException("Local operation cancelled")
    }

    fun cancel() = cancel(operationId.get())

    private fun cancel(id: Long) {
        synchronized(sessionLock) {
            // Stops here when nothing is running or the id belongs to an operation that has
            // already finished.
            if (!occupied.get() || operationId.get() != id) return
            cancelled.set(true)
            mutableState.value = mutableState.value.copy(
                stage = GemmaStage.STOPPING,
                message = "Your request is canceled. Waiting for native work to stop before releasing memory."
            )
        }
        // Both actions re-check the id, because by the time this runs the worker may have moved on
        // to another operation. Errors from cancelProcess are discarded.
        interrupter.execute {
            connection?.takeIf { operationId.get() == id }?.disconnect()
            synchronized(sessionLock) {
                if (operationId.get() == id) runCatching { conversation?.cancelProcess() }
            }
        }
    }

    /**
     * The flag is set at once, so a task already running closes the engine when it ends; the
     * queued close runs after that task.
     */
    fun unload() {
        releaseRequested.set(true)
        worker.execute {
            closeEngine()
            releaseRequested.set(false)
            if (!occupied.get()) status(resting())
        }
    }

    private fun closeEngine() {
        engine?.close()
        engine = null
    }

    /**
     * Drops any connection left open by a failed download and honors a pending unload before
     * releasing the session.
     */
    private fun finishCommand(failure: String? = null) {
        connection?.disconnect()
        connection = null
        if (releaseRequested.getAndSet(false)) closeEngine()
        finish(failure)
    }

    /**
     * A CancellationException ends the command with no message. Other exceptions become a message
     * chosen by their text, except when a cancel is pending. The engine is closed on every error
     * path.
     */
    private fun command(action: () -> Unit) {
        val id = claim() ?: return
        worker.execute {
            var failure: String? = null
            try { action() }
            catch (e: CancellationException) { closeEngine() }
            catch (error: Exception) {
                closeEngine()
                failure = if (cancelled.get()) null else when {
                    error.message?.contains("checksum", true) == true -> "The model checksum did not match. Remove model files, then download or import again."
                    error.message?.contains("storage", true) == true -> "Not enough free storage. Free about 2.9 GB for the model and retry."
                    else -> "Gemma could not complete this step. Check the connection, storage and model file, then retry. Basic Vision remains available."
                }
            } finally { finishCommand(failure) }
        }
    }

    fun verifyInstalledFile() = command {
        status(GemmaStage.VERIFYING)
        store.verifyExisting(::checkCancelled)
    }

    fun importModel(uri: Uri) = command {
        closeEngine()
        // Requires 2,856,583,168 bytes free before any copying starts.
        if (context.noBackupFilesDir.usableSpace < 2_856_583_168L)
            error("Not enough storage")
        status(GemmaStage.IMPORTING)
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                store.copyImport(input, ::checkCancelled) { copied ->
                    mutableState.value = mutableState.value.copy(bytes = copied)
                }
            } ?: error("Model file unavailable")
        } finally {
            // The read grant is given back whether or not the copy succeeded; errors from this
            // call are ignored.
            runCatching { context.contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        status(GemmaStage.VERIFYING)
        store.activate(::checkCancelled)
    }

    fun download() = command {
        closeEngine()
        // An installed model needs no download, so the command ends with the resting status.
        if (store.isInstalled()) return@command
        store.partial.parentFile!!.mkdirs()
        // A partial file larger than the model is deleted and the download restarts from 0.
        // A file of exactly that size skips the network and goes straight to verification.
        var offset = store.partial.takeIf(File::isFile)?.length() ?: 0L
        if (offset > GemmaArtifact.BYTES && !store.partial.delete()) error("Check failed.")
        offset = if (offset > GemmaArtifact.BYTES) 0L else offset
        // Bytes already on disk reduce the space needed: with 1,000,000,000 partial bytes,
        // 1,856,583,168 must be free.
        if (context.noBackupFilesDir.usableSpace < 2_856_583_168L - offset)
            error("Not enough storage")
        if (offset < GemmaArtifact.BYTES) {
            status(GemmaStage.DOWNLOADING, bytes = offset)
            var redirects = 0
            var url = URL(GemmaArtifact.URL)
            var response: HttpURLConnection? = null
            @Suppress("LoopWithTooManyJumpStatements")
            while (redirects++ < 7) {
                checkCancelled()
                val host = url.host
                // Every hop, redirect targets included, must use https on the listed Hugging Face
                // hosts.
                if (url.protocol != "https" ||
                    (host != "huggingface.co" &&
                        !host.endsWith(".huggingface.co") &&
                        !host.endsWith(".hf.co"))) {
                    error("Check failed.")
                }
                response = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 30_000
                    // Redirects are followed by hand so that each target host passes the check
                    // above.
                    instanceFollowRedirects = false
                    // Asks for unencoded bytes, so byte counts and Range offsets match the file on
                    // disk.
                    setRequestProperty("Accept-Encoding", "identity")
                    if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
                }
                // Published so the interrupter can disconnect a request that is blocked.
                connection = response
                val code = response.responseCode
                if (code !in listOf(301, 302, 303, 307, 308)) break
                val location = response.getHeaderField("Location") ?: error("Missing redirect")
                response.disconnect()
                // Resolves a relative Location against the current URL.
                url = URL(url, location)
            }
            response = connection?.takeIf { redirects <= 7 } ?: error("Too many redirects")
            val accepted = try {
                when (response.responseCode) {
                    // A 200 ignores the Range request, so the download restarts from 0 and the
                    // file is opened without append.
                    HttpURLConnection.HTTP_OK -> { offset = 0; true }
                    // A 206 is accepted only when it resumes exactly at offset with the model's
                    // full size as its total. Any other range fails the check.
                    HttpURLConnection.HTTP_PARTIAL -> response.getHeaderField("Content-Range") ==
                        "bytes $offset-${GemmaArtifact.BYTES - 1}/${GemmaArtifact.BYTES}"
                    else -> error("Model download unavailable")
                }
            } catch (error: Throwable) {
                response.disconnect()
                connection = null
                throw error
            }
            if (!accepted) { response.disconnect(); connection = null; error("Check failed.") }
            try {
                var copied = offset
                // Opens in append mode only when resuming from a non-zero offset.
                response.inputStream.buffered().use { input -> FileOutputStream(store.partial, offset > 0).buffered().use { output ->
                    val buffer = ByteArray(1 shl 20)
                    while (true) {
                        checkCancelled()
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // Stops as soon as the server sends more data than the model's declared
                        // size.
                        if (copied > GemmaArtifact.BYTES) error("Check failed.")
                        output.write(buffer, 0, read)
                        mutableState.value = mutableState.value.copy(bytes = copied)
                    }
                } }
            } catch (error: Throwable) {
                response.disconnect()
                connection = null
                throw error
            }
            response.disconnect()
            connection = null
        }
        // Fresh, resumed and already-complete downloads all reach verification here, and
        // activation is given the cancel check to poll.
        status(GemmaStage.VERIFYING)
        store.activate(::checkCancelled)
    }

    fun remove() = command {
        closeEngine()
        store.remove()
    }

    fun prepare() = command {
        // Loads the engine ahead of use; the check after it lets a cancel during loading close the
        // engine through command's handler.
        initialize()
        checkCancelled()
    }

    /**
     * Returns early when the engine is already loaded. The field is set only after initialize
     * succeeds, and a candidate that fails is closed before the error is rethrown.
     */
    private fun initialize() {
        if (!store.isInstalled()) error("Install and verify Gemma first")
        if (engine != null) return
        status(GemmaStage.PREPARING)
        engine = Engine(
            EngineConfig(
                modelPath = store.model.absolutePath,
                backend = Backend.GPU(),
                visionBackend = Backend.GPU(),
                maxNumTokens = 2048,
                maxNumImages = 1,
                cacheDir = File(context.cacheDir, "gemma-${GemmaArtifact.REVISION}").apply { mkdirs() }.absolutePath
            )
        ).also { candidate ->
            try { candidate.initialize() } catch (error: Throwable) { candidate.close(); throw error }
        }
    }

    /**
     * Compresses the image to JPEG at quality 90. It sends one message in a new conversation with
     * greedy sampling (topK 1, temperature 0), so repeated runs give stable text. Returns the
     * trimmed text parts, or null when they are blank.
     */
    private fun describeOnWorker(image: Bitmap, options: AltTextOptions): String? {
        checkCancelled()
        initialize()
        checkCancelled()
        status(GemmaStage.DESCRIBING)
        val bytes = ByteArrayOutputStream().use { output ->
            check(image.compress(Bitmap.CompressFormat.JPEG, 90, output))
            output.toByteArray()
        }
        // Creating the conversation and storing it under the lock lets the interrupter's
        // cancelProcess reach it.
        val local = synchronized(sessionLock) {
            engine!!.createConversation(
                ConversationConfig(
                    samplerConfig = SamplerConfig(topK = 1, topP = 1.0, temperature = 0.0)
                )
            ).also { conversation = it }
        }
        return try {
            checkCancelled()
            val response = local.sendMessage(
                Contents.of(Content.ImageBytes(bytes), Content.Text(DeviceModelPrompt.forOptions(options)))
            )
            checkCancelled()
            response.contents.contents.filterIsInstance<Content.Text>()
                .joinToString("") { it.text }
                .trim()
                .takeIf(String::isNotBlank)
        } finally {
            // The field is cleared under the lock before close, so the interrupter cannot cancel a
            // conversation that is already closed.
            synchronized(sessionLock) {
                conversation = null
                local.close()
            }
        }
    }

    /**
     * Returns null at once when another operation holds the session.
     */
    override suspend fun describe(image: Bitmap, options: AltTextOptions): String? {
        // Wait for a running prepare step to release the session before claiming it.
        if (state.value.stage == GemmaStage.PREPARING) {
            // Polls every 100 ms until the prepare step releases the session or a cancel is
            // pending.
            while (occupied.get() && !cancelled.get())
                delay(100)
        }
        return suspendCancellableCoroutine { continuation ->
            val id = claim()
            if (id == null) { continuation.resume(null); return@suspendCancellableCoroutine }
            // Cancelling the calling coroutine cancels only this operation's id.
            continuation.invokeOnCancellation { cancel(id) }
            worker.execute {
                var result: String? = null
                var failure: String? = null
                try { result = describeOnWorker(image, options) }
                catch (e: CancellationException) { closeEngine() }
                catch (e: Exception) {
                    closeEngine()
                    failure = "Gemma could not describe this image. Try again or use basic Vision."
                } finally {
                    // The flag is read once so the engine close and the continuation cancel agree.
                    val cancelNow = cancelled.get()
                    if (releaseRequested.getAndSet(false) || cancelNow) closeEngine()
                    if (cancelNow) continuation.cancel(CancellationException("Local operation cancelled"))
                    finish(failure)
                    // A cancelled caller has already received a CancellationException; otherwise
                    // it gets the text, or null after a failure, which also shows as FAILED.
                    if (continuation.isActive) continuation.resume(result)
                }
            }
        }
    }
}
