package app.torvoza.android.core.pipeline

import android.graphics.Bitmap
import app.torvoza.android.core.models.AltTextOptions
import app.torvoza.android.core.models.ComposerKind

interface DeviceModelRuntime {
    val composerKind: ComposerKind
        get() = ComposerKind.DEVICE_MODEL

    /**
     * 101,000 ms, about 101 seconds; implementations may override this and composerKind.
     */
    val timeoutMillis: Long
        get() = 101_000L

    suspend fun describe(image: Bitmap, options: AltTextOptions): String
}
