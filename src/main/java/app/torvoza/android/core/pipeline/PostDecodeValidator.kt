package app.torvoza.android.core.pipeline

import app.torvoza.android.core.models.AltTextOptions
import app.torvoza.android.core.models.AltTextResult
import app.torvoza.android.core.models.Confidence
import app.torvoza.android.core.models.StandardsNote
import app.torvoza.android.core.standards.WAIRules
import app.torvoza.android.core.vision.VisionEvidence
import java.util.Locale

/**
 * Validation that operates on the *decoded* result and the evidence. It never calls a model.
 *
 *  - strip a leading "Image of / Photo showing ..." prefix (no-image-of)
 *  - truncate to the preset ceiling at a punctuation/word boundary, adding a LENGTH_CEILING note
 *  - strip protected-attribute inferences, add a note and cap confidence to low when anything was removed
 *  - capitalize the first letter
 *  - normalize extractedText (empty / null variants → null) and only keep containsText when it survives
 *  - cap confidence low for very short alt text on a non-decorative image
 */
object PostDecodeValidator {

    /**
     * Anchored at the start, so only a leading prefix is removed, with an optional "a"/"an". "A
     * photo of a dog" becomes "a dog", which the capitalization step later turns into "A dog".
     */
    private val prefixRegex = Regex(
        """^\s*(?:an?\s+)?(?:image|photo(?:graph)?|picture|graphic|illustration|drawing|diagram|chart)\s+(?:of|showing|depicting|featuring|with)\s+""",
        RegexOption.IGNORE_CASE,
    )

    /** Lowercased, trimmed values of extractedText that are treated as "no text". */
    private val extractedTextNullVariants: Set<String> = setOf(
        "", "(none)", "none", "n/a", "na", "null",
        "no text", "no text visible", "no readable text", "no text detected", "no text in image",
        "not applicable", "not available",
    )

    /**
     * The alt must describe *what* is present, never infer a protected characteristic. These terms drive a
     * case-sensitive word-boundary scrub so such an inference is removed on-device, independent of which
     * runtime produced it.
     */
    private val alwaysScrub: List<String> = listOf(
        "Asian", "asian",
        "Hispanic", "hispanic", "Latina", "Latino", "latina", "latino",
        "Middle Eastern", "middle eastern", "Indigenous", "indigenous", "Native American", "African American", "African-American",
        "Christian", "christian", "Muslim", "muslim", "Jewish", "jewish", "Hindu", "hindu", "Buddhist", "buddhist",
        "gay", "lesbian", "queer", "trans", "transgender", "cisgender",
    )

    /** Color/race words scrubbed together with a following person noun, only when a face is present in evidence. */
    private val adjacentPairWords: List<String> = listOf(
        "white", "black", "Black", "brown", "Brown", "Caucasian", "caucasian",
    )

    /**
     * Applies the standards-conformance checks to [raw] given [evidence] and the call [options].
     */
    fun validate(raw: AltTextResult, evidence: VisionEvidence, options: AltTextOptions): AltTextResult {
        var outputText = raw.outputText
        val notes = raw.standardsNotes.toMutableList()
        var confidence = raw.confidence

        // No leading "Image of ..." prefix.
        val stripped = prefixRegex.replace(outputText, "")
        // Inequality means the prefix matched. The note is appended only if the raw result does
        // not already carry it.
        if (stripped != outputText) {
            if (notes.none { it.ruleId == WAIRules.Id.NO_IMAGE_OF_PREFIX.key }) {
                notes += WAIRules.note(WAIRules.Id.NO_IMAGE_OF_PREFIX)
            }
            outputText = stripped
        }

        // Hard length ceiling from the preset, truncated at a punctuation/word boundary.
        val maxChars = WAIRules.maxLength(options.lengthPreset)
        // The ceiling is measured after the prefix strip and before the scrub, so scrubbing can
        // only shorten the text further.
        if (outputText.length > maxChars) {
            outputText = truncateAtBoundary(outputText, maxChars)
            if (notes.none { it.ruleId == WAIRules.Id.LENGTH_CEILING.key }) {
                notes += WAIRules.note(WAIRules.Id.LENGTH_CEILING)
            }
        }

        // Protected-attribute scrub: strip the affected span, add a note and cap confidence low
        // when anything was removed.
        run {
            val (scrubbed, didScrub) = scrubIdentityInferences(outputText, evidence)
            if (didScrub) {
                if (notes.none { it.ruleId == WAIRules.Id.NO_PROTECTED_ATTRIBUTE_INFER.key }) {
                    notes += WAIRules.note(WAIRules.Id.NO_PROTECTED_ATTRIBUTE_INFER)
                }
                // coerceAtMost only lowers confidence; a result already at or below LOW keeps its
                // value.
                confidence = confidence.coerceAtMost(Confidence.LOW)
                outputText = scrubbed
            }
        }

        // Capitalize the first letter if the model emitted lowercase.
        val trimmed = outputText.trim()
        if (trimmed.isNotEmpty() && trimmed[0].isLowerCase()) {
            outputText = trimmed.replaceFirstChar { it.uppercase() }
        } else {
            outputText = trimmed
        }

        // An empty string, a canonical null variant, or a punctuation-only remainder becomes null;
        // any other string passes through trimmed.
        val normalizedExtractedText = normalizeExtractedText(raw.extractedText)

        // Don't claim containsText when the extracted text collapses to null.
        val containsTextFinal = raw.containsText && normalizedExtractedText != null

        // Very short alt text on a non-decorative image is unlikely to be sufficient, so cap confidence low.
        if (!raw.isLikelyDecorative && outputText.isNotEmpty() && outputText.length < 30) {
            confidence = confidence.coerceAtMost(Confidence.LOW)
        }
        return AltTextResult(
            outputText = outputText,
            longDescription = raw.longDescription,
            isLikelyDecorative = raw.isLikelyDecorative,
            containsText = containsTextFinal,
            extractedText = normalizedExtractedText,
            detectedSubjects = raw.detectedSubjects,
            confidence = confidence,
            standardsNotes = notes,
            composerKind = raw.composerKind,
        )
    }

    /**
     * Word-boundary scrub of model-inferred identity descriptors. Returns the cleaned text and whether anything
     * was removed (the trigger for the low-confidence cap).
     */
    private fun scrubIdentityInferences(alt: String, evidence: VisionEvidence): Pair<String, Boolean> {
        var out = alt
        var didScrub = false

        for (term in alwaysScrub) {
            // Case-sensitive with word boundaries, so "trans" does not match inside "transport",
            // and each capitalization needs its own entry.
            val regex = Regex("""\b${Regex.escape(term)}\b""")
            if (regex.containsMatchIn(out)) {
                out = out.replace(regex, "")
                didScrub = true
            }
        }

        // Color/race words followed (within up to 12 word/space characters) by a person noun are removed
        // only when a face is present, so descriptions of non-person objects are untouched.
        if (evidence.faceCount > 0) {
            for (term in adjacentPairWords) {
                // The match spans from the color word through the person noun and removes all of
                // it: "a Black woman smiling" becomes "a  smiling", then "a smiling" after
                // cleanup.
                val regex = Regex(
                    """\b${Regex.escape(term)}\b(?:[\w\s]{0,12})?\s+""" +
                        """(?:man|woman|boy|girl|child|people|person|men|women|kids?|teen|teens|teenager|teenagers|adult|adults)\b""",
                    RegexOption.IGNORE_CASE,
                )
                if (regex.containsMatchIn(out)) {
                    out = out.replace(regex, "")
                    didScrub = true
                }
            }
        }

        // Cleanup runs only after an excision, so untouched text keeps its original spacing.
        if (didScrub) {
            // Collapse double spaces and stray " ," / " ." left behind by the excision, then trim.
            out = out
                .replace(Regex(""" {2,}"""), " ")
                .replace(" ,", ",")
                .replace(" .", ".")
                .trim()
        }
        return out to didScrub
    }

    /**
     * If null / canonical null variant → null. Otherwise strip leading and trailing punctuation
     * (`.`/`,`/`;`/`:`/`!`/`?`/`"`/`'`) and return the trimmed input if the remainder is at least 2 chars.
     */
    private fun normalizeExtractedText(raw: String?): String? {
        if (raw == null) return null
        // The lowercased form is used only for comparisons; the kept value is the original trimmed
        // input with its case and punctuation.
        val comparable = raw.trim().lowercase()
        if (comparable in extractedTextNullVariants) return null
        var start = 0
        var end = comparable.length - 1
        // On an all-punctuation string, start passes end and the remainder is empty, giving null.
        // "\"A\"" leaves "a" (1 char) and becomes null, while "OK." leaves "ok" and returns "OK.".
        while (start <= end && comparable[start] in ".,;:!?\"'") start++
        while (end >= start && comparable[end] in ".,;:!?\"'") end--
        if (comparable.substring(start, end + 1).length < 2) return null
        return raw.trim()
    }

    /**
     * Truncates to at most [cap] chars, preferring a sentence end in the second half; otherwise cuts at the
     * last space and appends an ellipsis. Without a usable space the hard cut is returned as is.
     */
    private fun truncateAtBoundary(text: String, cap: Int): String {
        if (text.length <= cap) return text
        val head = text.take(cap)
        // -1 when no sentence end exists, which never passes the cap / 2 test.
        val lastSentenceEnd = head.indexOfLast { it == '.' || it == '!' || it == '?' }
        // With cap 125, a period at index 70 (≥ 62) returns the first 71 chars, period included; a
        // period at index 40 falls through to the space cut.
        if (lastSentenceEnd >= cap / 2) return head.take(lastSentenceEnd + 1)
        val lastSpace = head.lastIndexOf(' ')
        // With no space, or a space only at index 0, the hard cut is returned without an ellipsis.
        if (lastSpace <= 0) return head
        // The cut is at most lastSpace chars, so with the ellipsis the result stays within cap;
        // trailing commas, semicolons and colons are dropped so the ellipsis doesn't follow them.
        val cut = head.take(lastSpace).dropLastWhile { it.isWhitespace() || it == ',' || it == ';' || it == ':' }
        return "$cut…"
    }
}
