package app.torvoza.android.core.pipeline

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

/**
 * The Gemma model's files under [dir]: a download or import is written to [partial], checked
 * against GemmaArtifact's size and SHA-256, and only then moved to [model]. A marker beside the
 * model records that it passed, so later checks need not hash 2.5 GB again.
 */
class GemmaModelStore(dir: File) {
    private val root = File(dir, "gemma")
    val model = File(root, GemmaArtifact.NAME)
    val partial = File(root, "partial/${GemmaArtifact.NAME}.part")
    private val verified = File(root, "${GemmaArtifact.NAME}.sha256")

    fun isInstalled(): Boolean =
        model.isFile && model.length() == GemmaArtifact.BYTES && verified.isFile &&
            verified.readText().trim() == GemmaArtifact.SHA256

    fun hasFiles(): Boolean = root.walkTopDown().any { it.isFile }

    /** Checks a model file that is already in place, such as one left from an earlier install. */
    fun verifyExisting(checkCancelled: () -> Unit) {
        verify(model, checkCancelled)
        verified.writeText(GemmaArtifact.SHA256)
    }

    /** Copies an imported file to [partial], reporting the bytes copied so far. */
    fun copyImport(input: InputStream, checkCancelled: () -> Unit, onProgress: (Long) -> Unit) {
        partial.parentFile!!.mkdirs()
        FileOutputStream(partial).use { output ->
            val buffer = ByteArray(1 shl 20)
            var copied = 0L
            while (true) {
                checkCancelled()
                val read = input.read(buffer)
                if (read < 0) break
                copied += read
                // A file larger than the model can't be it, so the copy stops there.
                if (copied > GemmaArtifact.BYTES) checksumMismatch()
                output.write(buffer, 0, read)
                onProgress(copied)
            }
        }
    }

    /** Verifies [partial] and moves it into place as the model. */
    fun activate(checkCancelled: () -> Unit) {
        verify(partial, checkCancelled)
        verified.delete()
        model.delete()
        if (!partial.renameTo(model)) error("Could not move the verified model into place")
        verified.writeText(GemmaArtifact.SHA256)
        partial.parentFile?.delete()
    }

    fun remove() {
        root.deleteRecursively()
    }

    private fun verify(file: File, checkCancelled: () -> Unit) {
        // The size is compared first, so a wrong file fails without being hashed.
        if (!file.isFile || file.length() != GemmaArtifact.BYTES) checksumMismatch()
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                checkCancelled()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        if (hex != GemmaArtifact.SHA256) checksumMismatch()
    }

    private fun checksumMismatch(): Nothing =
        throw IllegalStateException("Model checksum mismatch: the file is not ${GemmaArtifact.NAME}")
}
