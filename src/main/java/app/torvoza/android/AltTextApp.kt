package app.torvoza.android

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.torvoza.android.core.pipeline.GemmaRuntime
import app.torvoza.android.core.pipeline.MlKitDeviceModelRuntime
import app.torvoza.android.data.AppDatabase
import app.torvoza.android.data.DescribePreferences

/** Holds the app-wide services the screens share; each is created on first use. */
class AltTextApp : Application() {
    val preferences: DescribePreferences by lazy { DescribePreferences(this) }
    val deviceModel: MlKitDeviceModelRuntime by lazy { MlKitDeviceModelRuntime() }
    private val gemmaRuntime = lazy { GemmaRuntime(this) }
    internal val gemma: GemmaRuntime by gemmaRuntime
    val database: AppDatabase by lazy { AppDatabase.get(this) }

    private val backgroundRelease = Handler(Looper.getMainLooper())
    private val releaseGemma = Runnable { releaseGemmaMemory() }

    /**
     * Called from MainActivity's start and stop: AAR manifests aren't merged in this build, so
     * ProcessLifecycleOwner's initializer doesn't run and the activity reports instead.
     */
    fun onAppVisible(visible: Boolean) {
        backgroundRelease.removeCallbacks(releaseGemma)
        if (!visible) backgroundRelease.postDelayed(releaseGemma, BACKGROUND_RELEASE_MS)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        releaseGemmaMemory()
    }

    // Only a Gemma that was started holds memory; the download stays on disk.
    private fun releaseGemmaMemory() {
        if (gemmaRuntime.isInitialized()) gemma.unload()
    }

    private companion object {
        /** Two minutes, as the Gemma panel tells the user. */
        const val BACKGROUND_RELEASE_MS = 2 * 60_000L
    }
}
