/*
 * Length budgets for alt text, split into three WAI guidance presets and five platform presets.
 * Each preset resolves its character limit from PlatformLimits and exposes display labels, a
 * source citation with its URL, and an optional caveat about the platform. The companion lists
 * group presets for menus. Every property is an exhaustive when, so the compiler forces a new
 * constant to be handled in each one. The companion lists are not checked that way and must be
 * edited by hand.
 */
package app.torvoza.android.core.models

enum class LengthPreset {
    BRIEF_WAI,
    STANDARD_WAI,
    DETAILED_WAI,
    BLUESKY,
    MASTODON,
    X,
    LINKED_IN,
    INSTAGRAM_THREADS,
    ;

    /**
     * The limit lives in PlatformLimits rather than here, so changing a number there changes this
     * value and every chip that shows it.
     */
    val maxLength: Int
        get() = when (this) {
            BRIEF_WAI -> PlatformLimits.waiShort
            STANDARD_WAI -> PlatformLimits.waiStandard
            DETAILED_WAI -> PlatformLimits.waiDetailed
            BLUESKY -> PlatformLimits.bluesky
            MASTODON -> PlatformLimits.mastodon
            X -> PlatformLimits.x
            LINKED_IN -> PlatformLimits.linkedIn
            INSTAGRAM_THREADS -> PlatformLimits.instagramThreads
        }

    val label: String
        get() = when (this) {
            BRIEF_WAI -> "Brief"
            STANDARD_WAI -> "Standard"
            DETAILED_WAI -> "Detailed"
            BLUESKY -> "Bluesky"
            MASTODON -> "Mastodon"
            X -> "X"
            LINKED_IN -> "LinkedIn"
            INSTAGRAM_THREADS -> "Instagram / Threads"
        }

    /**
     * This uses the same split as waiCases and platformCases, so a preset moved between groups
     * must change in both places.
     */
    val groupLabel: String
        get() = when (this) {
            BRIEF_WAI, STANDARD_WAI, DETAILED_WAI -> "WAI guidance"
            BLUESKY, MASTODON, X, LINKED_IN, INSTAGRAM_THREADS -> "Platform working budget"
        }

    /**
     * The result is the label followed by the limit in parentheses, so chip text follows any
     * change to PlatformLimits.
     */
    val chipLabel: String
        get() = "$label ($maxLength)"

    val sourceCitation: String
        get() = when (this) {
            BRIEF_WAI -> "W3C Technique G94: equivalent short text alternatives"
            STANDARD_WAI -> "WAI Tutorials: informative-image guidance"
            DETAILED_WAI -> "WAI Tutorials: complex-image short summary length"
            BLUESKY -> "Bluesky app: 2,000-character alt-text limit"
            MASTODON -> "Mastodon API: instance configuration"
            X -> "X Help: picture descriptions"
            LINKED_IN -> "LinkedIn Help: add alternative text to images"
            INSTAGRAM_THREADS -> "Instagram Help Center: verify current alt-text behavior"
        }

    /**
     * Each URL belongs to the citation of the same case above, and the two should stay paired.
     */
    val sourceUrl: String
        get() = when (this) {
            BRIEF_WAI -> "https://www.w3.org/WAI/WCAG22/Techniques/general/G94"
            STANDARD_WAI -> "https://www.w3.org/WAI/tutorials/images/informative/"
            DETAILED_WAI -> "https://www.w3.org/WAI/tutorials/images/complex/"
            BLUESKY -> "https://github.com/bluesky-social/social-app/blob/main/src/lib/constants.ts"
            MASTODON -> "https://docs.joinmastodon.org/methods/instance/"
            X -> "https://help.x.com/en/using-x/picture-descriptions"
            LINKED_IN -> "https://www.linkedin.com/help/linkedin/answer/a519856"
            INSTAGRAM_THREADS -> "https://help.instagram.com/"
        }

    /**
     * This is null only for the three WAI presets. Every platform preset returns a caveat telling
     * the user to confirm the limit in the live app.
     */
    val platformQuirk: String?
        get() = when (this) {
            BRIEF_WAI, STANDARD_WAI, DETAILED_WAI -> null
            BLUESKY ->
                "The post composer counts 300 Unicode grapheme clusters; image alt has a separate 2,000-character app limit, while its schema does not define an alt-text metric. Trust the live counter."
            MASTODON ->
                "1,500 is a common default, not a network-wide guarantee. A Mastodon server can configure its media-description limit."
            X ->
                "X’s Help page is the reference, but its current limit and emoji metric were not independently verified. Check the live composer before publishing."

            LINKED_IN ->
                "LinkedIn’s public help describes alt text but does not state a feed-post maximum. Confirm in the composer."
            INSTAGRAM_THREADS ->
                "This is a conservative working budget, not a verified platform maximum. Instagram and Threads can differ by surface and release; confirm in the app."
        }

    companion object {
        val platformCases: List<LengthPreset> =
            listOf(BLUESKY, MASTODON, X, LINKED_IN, INSTAGRAM_THREADS)

        val waiCases: List<LengthPreset> =
            listOf(BRIEF_WAI, STANDARD_WAI, DETAILED_WAI)

        /**
         * The concatenation puts WAI presets first, giving all eight constants in declaration
         * order.
         */
        val allGuidelines: List<LengthPreset> = waiCases + platformCases
    }
}
