package app.torvoza.android.core.standards

import app.torvoza.android.core.models.LengthPreset
import app.torvoza.android.core.models.StandardsNote

/**
 * The alt-text rules every describer's output is checked against, each with the W3C source it
 * comes from. A rule's key is what a StandardsNote stores as its ruleId.
 */
object WAIRules {
    enum class Id(val key: String) {
        NO_IMAGE_OF_PREFIX("no-image-of"),
        LENGTH_CEILING("length-ceiling"),
        DECORATIVE("decorative"),
        INFORMATIVE("informative"),
        FUNCTIONAL("functional"),
        COMPLEX("complex"),
        TEXT_IN_IMAGE("text-in-image"),
        NO_PROTECTED_ATTRIBUTE_INFER("no-protected-attribute-infer"),
    }

    data class Citation(val standard: String, val url: String)

    data class Rule(val id: Id, val userMessage: String, val citation: Citation)

    val allRules: List<Rule> = listOf(
        Rule(
            Id.NO_IMAGE_OF_PREFIX,
            "Starts with the content, not “image of” or “photo of”: screen readers already announce an image.",
            Citation("WAI Images Tutorial: tips and tricks", "https://www.w3.org/WAI/tutorials/images/tips/"),
        ),
        Rule(
            Id.LENGTH_CEILING,
            "Kept within the chosen length, cut at a sentence or word boundary.",
            Citation("W3C Technique G94: short text alternatives", "https://www.w3.org/WAI/WCAG22/Techniques/general/G94"),
        ),
        Rule(
            Id.DECORATIVE,
            "Marked decorative: empty alt, so assistive technology skips the image.",
            Citation("WAI Images Tutorial: decorative images", "https://www.w3.org/WAI/tutorials/images/decorative/"),
        ),
        Rule(
            Id.INFORMATIVE,
            "Informative image: a short description of the essential content.",
            Citation("WAI Images Tutorial: informative images", "https://www.w3.org/WAI/tutorials/images/informative/"),
        ),
        Rule(
            Id.FUNCTIONAL,
            "Functional image: the alt names the action, not the picture.",
            Citation("WAI Images Tutorial: functional images", "https://www.w3.org/WAI/tutorials/images/functional/"),
        ),
        Rule(
            Id.COMPLEX,
            "Complex image: a short alt plus a longer description of the data.",
            Citation("WAI Images Tutorial: complex images", "https://www.w3.org/WAI/tutorials/images/complex/"),
        ),
        Rule(
            Id.TEXT_IN_IMAGE,
            "Text in the image is repeated in the alt.",
            Citation("WAI Images Tutorial: images of text", "https://www.w3.org/WAI/tutorials/images/textual/"),
        ),
        Rule(
            Id.NO_PROTECTED_ATTRIBUTE_INFER,
            "Guesses about race, religion or identity were removed: describe what is visible.",
            Citation("WCAG 2.2 Understanding 1.1.1: non-text content", "https://www.w3.org/WAI/WCAG22/Understanding/non-text-content.html"),
        ),
    )

    val referenceLibrary: List<Citation> = listOf(
        Citation("WCAG 2.2 Success Criterion 1.1.1 Non-text Content", "https://www.w3.org/TR/WCAG22/#non-text-content"),
        Citation("WAI Images Tutorial", "https://www.w3.org/WAI/tutorials/images/"),
        Citation("WAI alt decision tree", "https://www.w3.org/WAI/tutorials/images/decision-tree/"),
        Citation("HTML Standard: requirements for providing text to act as an alternative for images", "https://html.spec.whatwg.org/multipage/images.html#alt"),
    )

    fun note(id: Id): StandardsNote = StandardsNote(id.key, allRules.first { it.id == id }.userMessage)

    /** The character ceiling a result is cut to, the preset's own maximum. */
    fun maxLength(preset: LengthPreset): Int = preset.maxLength
}
