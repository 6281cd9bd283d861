package app.torvoza.android

import android.app.Application
import app.torvoza.android.core.pipeline.GemmaRuntime
import app.torvoza.android.core.pipeline.MlKitDeviceModelRuntime
import app.torvoza.android.data.AppDatabase
import app.torvoza.android.data.DescribePreferences

/** Holds the app-wide services the screens share; each is created on first use. */
class AltTextApp : Application() {
    val preferences: DescribePreferences by lazy { DescribePreferences(this) }
    val deviceModel: MlKitDeviceModelRuntime by lazy { MlKitDeviceModelRuntime() }
    internal val gemma: GemmaRuntime by lazy { GemmaRuntime(this) }
    val database: AppDatabase by lazy { AppDatabase.get(this) }
}
