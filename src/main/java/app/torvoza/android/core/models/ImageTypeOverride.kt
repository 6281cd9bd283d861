package app.torvoza.android.core.models

/**
 * User-declared image category, overriding the heuristic's pick.
 * AUTO (default) leaves the choice to the heuristic; the other cases
 * force a category-specific alt-text framing.
 */
enum class ImageTypeOverride {
    /**
     * AUTO is the default in AltTextOptions.
     */
    AUTO,
    DECORATIVE,
    FUNCTIONAL,
    INFORMATIVE,
    COMPLEX,
    ;

    val label: String
        get() = when (this) {
            AUTO -> "Auto"
            DECORATIVE -> "Decorative"
            FUNCTIONAL -> "Functional"
            INFORMATIVE -> "Informative"
            COMPLEX -> "Complex"
        }

    /**
     * The hint for each case other than AUTO names the framing it forces; AUTO leaves the pick to
     * the heuristic.
     */
    val hint: String
        get() = when (this) {
            AUTO -> "Let the heuristic pick based on Vision evidence."
            DECORATIVE -> "Force empty alt — image carries no information."
            FUNCTIONAL -> "Force action-verb framing — image is a button or link."
            INFORMATIVE -> "Force standard prose — image conveys content."
            COMPLEX -> "Force short alt + longer description — chart or infographic."
        }

    /** Lowercase API value. */
    val apiValue: String
        get() = when (this) {
            // These lowercase strings are the API values, so renaming a case must leave them
            // unchanged.
            AUTO -> "auto"
            DECORATIVE -> "decorative"
            FUNCTIONAL -> "functional"
            INFORMATIVE -> "informative"
            COMPLEX -> "complex"
        }
}
