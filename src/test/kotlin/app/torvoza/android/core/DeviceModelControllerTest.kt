/*
 * Checks how DeviceModelController turns the status its lambda returns into DeviceModelState
 * values, only runs describe when the model is available, and records failures. The lambda reads
 * the mutable status field, so a test changes availability just by assigning it before the next
 * call. download consumes a supplied flow of DownloadStatus events, and the state settles from how
 * that flow ends.
 */
package app.torvoza.android.core

import app.torvoza.android.core.pipeline.DeviceModelController
import app.torvoza.android.core.pipeline.DeviceModelState
import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceModelControllerTest {
    /**
     * The assertions pin this mapping: 1 is Downloadable, 0 is Unavailable, 3 is Available and
     * null is Failed.
     */
    private var status: Int? = 1
    private val controller = DeviceModelController { status }

    @Test
    fun statusCodesMapToStates() = runBlocking {
        assertEquals(DeviceModelState.Downloadable, controller.refreshAvailability())
        status = 0
        assertEquals(DeviceModelState.Unavailable, controller.refreshAvailability())
        status = null
        assertTrue(controller.refreshAvailability() is DeviceModelState.Failed)
    }

    @Test
    fun describeOnlyRunsOnceTheModelIsAvailable() = runBlocking {
        // While the model is not available, describe returns null without running its block and
        // leaves the state as Downloadable.
        assertNull(controller.describe { "never asked" })
        assertEquals(DeviceModelState.Downloadable, controller.state.value)
        // The block sets status 3 before emitting completion, and the state ends up Available.
        controller.download { status = 3; flowOf(DownloadStatus.DownloadProgress(5), DownloadStatus.DownloadCompleted) }
        assertEquals(DeviceModelState.Available, controller.state.value)
        assertEquals("A red door", controller.describe { "A red door" })
        assertEquals(DeviceModelState.Available, controller.state.value)
    }

    @Test
    fun failuresKeepTheirCodeAndMessage() = runBlocking {
        // A flow that ends without DownloadCompleted leaves the state Failed, with a message
        // saying the download has not finished.
        controller.download { emptyFlow() }
        assertTrue((controller.state.value as DeviceModelState.Failed).message.contains("has not finished"))
        status = 3
        // A GenAiException keeps its code 9. A wrapped exception whose cause message holds error
        // 606 gives code 606, so the code is also read from the cause chain.
        assertNull(controller.describe { throw GenAiException("busy", errorCode = 9) })
        val failed = controller.state.value as DeviceModelState.Failed
        assertEquals(9, failed.code)
        assertTrue(failed.message.contains("limiting"))
        assertNull(controller.describe { throw IllegalStateException("wrapped", RuntimeException("error 606")) })
        assertEquals(606, (controller.state.value as DeviceModelState.Failed).code)
    }
}
