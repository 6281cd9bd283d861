/*
 * Checks that GemmaModelStore, working in a fresh temporary directory, accepts an imported stream,
 * refuses to activate it when the checksum fails, and removes its files on request.
 */
package app.torvoza.android.core

import app.torvoza.android.core.pipeline.GemmaModelStore
import java.nio.file.Files
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GemmaModelStoreTest {
    private val store = GemmaModelStore(Files.createTempDirectory("gemma-store").toFile())

    @Test
    fun aFileThatIsNotTheModelFailsTheChecksumAndCanBeRemoved() {
        var copied = 0L
        // The last lambda receives the copied byte count, and "not the model" is 13 bytes.
        store.copyImport("not the model".byteInputStream(), {}) { copied = it }
        assertTrue(copied == 13L && store.hasFiles())
        val failure = assertThrows(IllegalStateException::class.java) { store.activate {} }
        assertTrue(failure.message!!.contains("checksum"))
        // After the failed activate, neither the installed flag nor the model file is present, and
        // verifyExisting fails as well.
        assertFalse(store.isInstalled() || store.model.exists())
        assertThrows(IllegalStateException::class.java) { store.verifyExisting {} }
        store.remove()
        assertFalse(store.hasFiles())
    }
}
