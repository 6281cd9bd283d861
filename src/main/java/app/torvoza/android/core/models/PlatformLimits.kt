/*
 * Character caps per target platform and per detail level, kept as compile-time constants.
 */
package app.torvoza.android.core.models

object PlatformLimits {
    const val x = 1000
    const val bluesky = 2000
    const val mastodon = 1500
    const val instagramThreads = 100
    const val waiShort = 150
    const val waiStandard = 600
    const val waiDetailed = 2000
    const val linkedIn = 120
}
