package app.torvoza.android.core.pipeline

import app.torvoza.android.core.models.AltTextOptions
import app.torvoza.android.core.models.AltTextResult
import app.torvoza.android.core.models.ComposerKind
import app.torvoza.android.core.models.Confidence
import app.torvoza.android.core.models.ImageTypeOverride
import app.torvoza.android.core.models.IncludeOCR
import app.torvoza.android.core.standards.WAIRules
import app.torvoza.android.core.vision.RectFNormalized
import app.torvoza.android.core.vision.VisionEvidence

/**
 * Local/heuristic alt text composer. Produces prose from classification labels, faces,
 * animals, OCR and saliency. It always produces something, falling back to a generic
 * sentence when the evidence is too weak.
 */
class HeuristicComposer {

    /** Top-level entry. Decorative short-circuits before all other logic. */
    fun describe(evidence: VisionEvidence, options: AltTextOptions): AltTextResult {
        // Decorative images skip composition and validation and carry no labels or text.
        if (options.imageTypeOverride == ImageTypeOverride.DECORATIVE) {
            return AltTextResult(
                outputText = "",
                isLikelyDecorative = true,
                standardsNotes = listOf(WAIRules.note(WAIRules.Id.DECORATIVE)),
                composerKind = ComposerKind.HEURISTIC,
            )
        }
        val draft = compose(evidence, options)
        // Only this entry point validates. compose returns the unvalidated draft.
        return PostDecodeValidator.validate(draft, evidence, options)
    }

    /** Composes a (pre-validation) result. */
    fun compose(evidence: VisionEvidence, options: AltTextOptions): AltTextResult {
        // Uncertainty fallback: not enough evidence to say anything specific.
        if (!evidence.hasMinimumViableEvidence) {
            return AltTextResult(
                outputText = "An image whose contents could not be reliably identified on this device.",
                confidence = Confidence.LOW,
                standardsNotes = listOf(WAIRules.note(WAIRules.Id.INFORMATIVE)),
                composerKind = ComposerKind.HEURISTIC,
            )
        }

        return when (resolveImageKind(evidence, options.imageTypeOverride)) {
            Kind.FUNCTIONAL -> composeFunctional(evidence)
            Kind.COMPLEX -> composeComplex(evidence)
            Kind.INFORMATIVE -> composeInformative(evidence, options)
        }
    }

    // -------------------------------------------------------------- image kind

    private enum class Kind { FUNCTIONAL, INFORMATIVE, COMPLEX }

    private fun resolveImageKind(evidence: VisionEvidence, override: ImageTypeOverride): Kind = when (override) {
        ImageTypeOverride.FUNCTIONAL -> Kind.FUNCTIONAL
        ImageTypeOverride.COMPLEX -> Kind.COMPLEX
        ImageTypeOverride.INFORMATIVE -> Kind.INFORMATIVE
        // A DECORATIVE override only reaches here when compose is called directly, because
        // describe returns early for it. In that case the kind is detected as if AUTO.
        ImageTypeOverride.AUTO, ImageTypeOverride.DECORATIVE -> imageKind(evidence)
    }

    private fun imageKind(evidence: VisionEvidence): Kind {
        val top = evidence.classifications.firstOrNull()?.label?.lowercase().orEmpty()
        val complexCues = listOf("chart", "graph", "diagram", "infographic", "table", "form")
        // Uses substring matching on the first classification only, in list order. Lower-ranked
        // labels never make an image complex.
        if (complexCues.any { top.contains(it) }) return Kind.COMPLEX
        return Kind.INFORMATIVE
    }

    // ----------------------------------------------------------------- builders

    private fun composeFunctional(evidence: VisionEvidence): AltTextResult {
        // Functional images use OCR text whatever includeOCR says, because the visible label is
        // the best hint for the action.
        val text = evidence.ocrText?.trim().orEmpty()
        val alt = if (text.isNotEmpty()) "$text — replace with the action this control performs."
        else "Action control. Replace this alt with the action it performs."
        return AltTextResult(
            outputText = alt,
            containsText = text.isNotEmpty(),
            extractedText = text.takeIf { it.isNotEmpty() },
            detectedSubjects = evidence.topLabels,
            confidence = Confidence.LOW,
            standardsNotes = listOf(WAIRules.note(WAIRules.Id.FUNCTIONAL)),
            composerKind = ComposerKind.HEURISTIC,
        )
    }

    private fun composeInformative(evidence: VisionEvidence, options: AltTextOptions): AltTextResult {
        val notes = mutableListOf(WAIRules.note(WAIRules.Id.INFORMATIVE))
        val cap = WAIRules.maxLength(options.lengthPreset)
        // The tier follows the length cap, so a longer preset also unlocks the geometry and color
        // sentences.
        val tier = DetailTier.fromCap(cap)

        // 1. SCENE CONTEXT — the place/setting from classification labels: "in a restaurant",
        //    "on a beach", "in a kitchen".
        val scene = detectScene(evidence)

        // 2. ACTOR — the foreground noun phrase: people, animals or the top label.
        val actor = detectActor(evidence)

        // 3. SUPPORTING OBJECTS — secondary classification labels that aren't the actor or scene.
        val secondary = detectSecondaryObjects(evidence, excluding = actor.usedLabels + scene?.usedLabels.orEmpty())

        // 4. OCR — visible text.
        val ocr = ocrPhraseFor(evidence, options, cap)

        // --------- ASSEMBLE
        // A place that is also the top label already names the actor ("A kitchen"), so it is not
        // repeated as the scene.
        val main = composeNaturalProse(actor, scene?.takeIf { it.usedLabels != actor.usedLabels }, ocr, secondary, evidence, tier)
        // The note tracks whether OCR actually made it into the prose. containsText below reflects
        // the evidence regardless of the includeOCR setting.
        if (ocr != null) notes += WAIRules.note(WAIRules.Id.TEXT_IN_IMAGE)

        return AltTextResult(
            outputText = main,
            containsText = evidence.containsMeaningfulText,
            extractedText = evidence.ocrText,
            detectedSubjects = evidence.topLabels,
            confidence = confidenceForInformative(evidence),
            standardsNotes = notes,
            composerKind = ComposerKind.HEURISTIC,
        )
    }

    private fun composeComplex(evidence: VisionEvidence): AltTextResult {
        val notes = mutableListOf(WAIRules.note(WAIRules.Id.COMPLEX))
        val topLabel = evidence.classifications.firstOrNull()?.label ?: "complex graphic"
        val altText = "Complex graphic — ${humanizeLabel(topLabel)}. See longer description."

        val parts = mutableListOf<String>()
        // The text is not trimmed, so text made only of whitespace still yields a "Text content"
        // part and the note.
        evidence.ocrText?.takeIf { it.isNotEmpty() }?.let { parts += "Text content: $it"; notes += WAIRules.note(WAIRules.Id.TEXT_IN_IMAGE) }
        if (evidence.classifications.isNotEmpty()) {
            parts += "Detected elements: ${evidence.topLabels.joinToString(", ")}."
        }
        // longDescription stays null when there is neither OCR text nor any classification.
        val long = parts.joinToString(" ").ifEmpty { null }

        return AltTextResult(
            outputText = altText,
            longDescription = long,
            containsText = evidence.containsMeaningfulText,
            extractedText = evidence.ocrText,
            detectedSubjects = evidence.topLabels,
            confidence = Confidence.MEDIUM,
            standardsNotes = notes,
            composerKind = ComposerKind.HEURISTIC,
        )
    }

    // ----------------------------------------------------------- context detection

    /**
     * Scene context: where the image takes place, e.g. "in a dining room".
     */
    data class SceneContext(
        val preposition: String,   // "in a dining room", "indoors"
        val phrase: String,        // "dining room"
        val usedLabels: Set<String>,
    )

    private fun detectScene(evidence: VisionEvidence): SceneContext? {
        // Map of label keyword -> (preposition, noun-phrase). First match wins.
        val sceneWords = listOf(
            Triple("restaurant", "in a", "restaurant"),
            Triple("cafe", "in a", "cafe"),
            Triple("coffee", "in a", "coffee shop"),
            Triple("bar", "at a", "bar"),
            Triple("kitchen", "in a", "kitchen"),
            Triple("dining", "in a", "dining room"),
            Triple("bedroom", "in a", "bedroom"),
            Triple("bathroom", "in a", "bathroom"),
            Triple("living", "in a", "living room"),
            Triple("office", "in an", "office"),
            Triple("classroom", "in a", "classroom"),
            Triple("library", "in a", "library"),
            Triple("museum", "at a", "museum"),
            Triple("gallery", "in a", "gallery"),
            Triple("store", "in a", "store"),
            Triple("shop", "in a", "shop"),
            Triple("church", "in a", "church"),
            Triple("park", "in a", "park"),
            Triple("garden", "in a", "garden"),
            Triple("forest", "in a", "forest"),
            Triple("beach", "on a", "beach"),
            Triple("street", "on a", "street"),
            Triple("road", "on a", "road"),
            Triple("mountain", "on a", "mountain"),
            Triple("lake", "by a", "lake"),
            Triple("ocean", "by the", "ocean"),
            Triple("sky", "against the", "sky"),
            Triple("indoor", "indoors", ""),
            Triple("outdoor", "outdoors", ""),
        )

        /**
         * Labels are walked in descending confidence, not list order. For each label, the first
         * keyword in sceneWords wins. That order makes "coffee" give "coffee shop" before "shop"
         * can match, and keeps "indoor"/"outdoor" as last resorts.
         */
        val sortedLabels = evidence.classifications.sortedByDescending { it.confidence }
        for (c in sortedLabels) {
            val label = c.label.lowercase()
            for ((keyword, prep, phrase) in sceneWords) {
                if (label.contains(keyword)) {
                    // Entries with an empty phrase are used bare, e.g. "indoors", rather than
                    // "indoors " with a trailing space.
                    val fullPhrase = if (phrase.isEmpty()) prep else "$prep $phrase"
                    return SceneContext(
                        preposition = fullPhrase,
                        phrase = phrase,
                        usedLabels = setOf(c.label),
                    )
                }
            }
        }
        return null
    }

    // ----------------------------------------------------------- actor detection

    private data class ActorContext(
        /** The grammatical actor noun phrase: "A person", "Two people", "A dining room". */
        val phrase: String,
        /** Labels this actor was derived from (excluded from secondary objects). */
        val usedLabels: Set<String>,
        val isPerson: Boolean,
    )

    private fun detectActor(evidence: VisionEvidence): ActorContext {
        // People take precedence, then animals.
        if (evidence.faceCount > 0) {
            // Face and animal actors claim no labels, so the top classification can still show up
            // as a secondary object.
            return ActorContext(personPhrase(evidence.faceCount), emptySet(), isPerson = true)
        }

        if (evidence.animals.isNotEmpty()) {
            return ActorContext(animalsPhrase(evidence.animals), emptySet(), isPerson = false)
        }

        // For non-person subjects, the first classification names the actor:
        // "Dining room" → "A dining room" (scene context elsewhere in prose may add " in a ...").
        val top = evidence.classifications.firstOrNull()?.label
        if (top != null) {
            val name = humanizeLabel(top)
            // An office label becomes "An office" and a dining room label becomes "A dining room".
            // The label is claimed so it is not repeated as a secondary object.
            return ActorContext("${articleFor(name)} $name", setOf(top), isPerson = false)
        }

        /**
         * Reached when evidence is viable but there are no faces, animals or classifications, for
         * example when there is OCR only.
         */
        return ActorContext("An image", emptySet(), isPerson = false)
    }

    /**
     * Keeps up to four candidates. composeNaturalProse then uses at most three, depending on tier.
     */
    private fun detectSecondaryObjects(evidence: VisionEvidence, excluding: Set<String>): List<String> {
        return evidence.classifications
            .map { it.label }
            .filter { it !in excluding }
            .take(4)
            .map { humanizeLabel(it) }
    }

    // ----------------------------------------------------------- OCR handling

    private fun ocrPhraseFor(evidence: VisionEvidence, options: AltTextOptions, cap: Int): String? {
        val include = when (options.includeOCR) {
            // ALWAYS accepts any non-null OCR text. Blank text is still dropped by the next check.
            IncludeOCR.ALWAYS -> evidence.ocrText != null
            IncludeOCR.NEVER -> false
            IncludeOCR.WHEN_MEANINGFUL -> evidence.containsMeaningfulText
        }
        if (!include) return null
        val text = evidence.ocrText?.takeIf { it.isNotBlank() } ?: return null
        // Collapse whitespace; cap length so OCR can't blow the alt-text budget.
        val oneLine = text.replace('\n', ' ').replace(Regex("\\s+"), " ").trim()
        // Keeps at most max(40, cap / 2) characters. With cap 150, a 100-character OCR line keeps
        // 75 characters plus "…". With cap 60 the floor of 40 applies. Text at or under that limit
        // is returned unchanged.
        val maxChars = minOf(oneLine.length, maxOf(40, cap / 2))
        return if (oneLine.length > maxChars) oneLine.take(maxChars) + "…" else oneLine
    }

    // --------------------------------------------------- prose composition

    /**
     * Composes prose from these sentences:
     *
     *   "{Actor} {scene?}" plus "with {secondaries}" (1 for Standard, 2 for Detailed, 3 for Extended), ending in ".".
     *   "Text reads: "{ocr}"." when there is OCR text.
     *   A composition sentence for Detailed and above.
     *   "Dominant color {color}." for Extended.
     *
     * Examples:
     *   Restaurant scene: "A person in a restaurant."
     *   Beach scene:      "A person on a beach."
     */
    private fun composeNaturalProse(
        actor: ActorContext,
        scene: SceneContext?,
        ocrPhrase: String?,
        secondary: List<String>,
        evidence: VisionEvidence,
        detail: DetailTier,
    ): String {
        val sentences = mutableListOf<String>()

        // ── Main sentence: actor + optional scene + optional secondaries
        var main = actor.phrase
        // Scene context: always attach when something detected.
        scene?.let { main = "$main ${it.preposition}" }

        // Add secondary objects based on tier, with grammatically correct joins.
        if (detail >= DetailTier.STANDARD && secondary.isNotEmpty()) {
            // Any tier other than these three adds no secondary objects.
            val countForTier = when (detail) {
                DetailTier.STANDARD -> 1
                DetailTier.DETAILED -> 2
                DetailTier.EXTENDED -> 3
                else -> 0
            }
            val objs = secondary.take(countForTier)
            if (objs.isNotEmpty()) {
                val joined = joinHumanList(objs)
                // A scene already follows the actor, so a comma separates the list. This gives "A
                // person in a restaurant, with table." and "A person with table."
                main += if (scene == null) " with $joined" else ", with $joined"
            }
        }

        // End the main sentence with a period; it's the primary statement.
        sentences += "$main."

        // ── OCR sentence, when there is text.
        if (!ocrPhrase.isNullOrEmpty()) {
            sentences += "Text reads: \"$ocrPhrase\"."
        }

        // ── Geometry sentence (Detailed+): where the subject sits in the frame.
        if (detail >= DetailTier.DETAILED) {
            evidence.saliencyRect?.let { rect ->
                val geo = compositionPhrase(rect)
                // Capitalizes the phrase for sentence start: "subject toward the left" becomes
                // "Subject toward the left."
                val axis = geo.replaceFirstChar { it.uppercase() }
                sentences += "$axis."
            }
        }

        // ── Extended: dominant color.
        if (detail >= DetailTier.EXTENDED) {
            evidence.dominantColorHex?.let { hex ->
                VisionEvidence.colorName(hex)?.let { color -> sentences += "Dominant color $color." }
            }
        }

        // Join sentences with single spaces and drop stray spaces before periods.
        return sentences.joinToString(" ")
            .replace(" .", ".")
    }

    // ------------------------------------------------------ human-language helpers

    private fun personPhrase(count: Int): String = when (count) {
        1 -> "A person"
        // count is at least 1 here. 5 to 8 people read as a small group, and 9 or more as a crowd.
        2 -> "Two people"
        3 -> "Three people"
        4 -> "Four people"
        in 5..8 -> "A small group of people"
        else -> "A crowd of people"
    }

    private fun animalsPhrase(animals: List<String>): String {
        if (animals.size == 1) {
            val article = articleFor(animals[0]).replaceFirstChar { it.uppercase() }
            return "$article ${animals[0]}"
        }
        // Multiple animals share one leading "A": ["cat", "dog", "bird"] becomes "A cat, dog, and
        // bird".
        return "A ${joinHumanList(animals)}"
    }

    private fun articleFor(word: String): String {
        val first = word.lowercase().firstOrNull()
        // Only the first letter is checked against lowercase vowels after lowercasing. An empty
        // word gets "A". The result is already capitalized for sentence start.
        return if (first != null && first in "aeiou") "An" else "A"
    }

    /** "person, bed, and lamp" with an Oxford comma for 3+. */
    private fun joinHumanList(items: List<String>): String = when {
        items.isEmpty() -> ""
        items.size == 1 -> items[0]
        items.size == 2 -> items.joinToString(" and ")
        else -> items.dropLast(1).joinToString(", ") + ", and " + items.last()
    }

    private fun compositionPhrase(rect: RectFNormalized): String {
        val cx = rect.midX
        val cy = rect.midY
        return when {
            // Area is tested before position, so a large rect reports "filling most of the frame"
            // wherever it sits. Horizontal offsets are checked before vertical, so a top-left
            // subject reads "toward the left". Coordinates are normalized to 0..1.
            rect.area > 0.6f -> "filling most of the frame"
            cx < 0.35f -> "subject toward the left"
            cx > 0.65f -> "subject toward the right"
            cy < 0.35f -> "subject toward the top"
            cy > 0.65f -> "subject toward the bottom"
            else -> "subject roughly centered"
        }
    }

    private fun humanizeLabel(identifier: String): String {
        val spaced = identifier.replace('_', ' ')
        val sb = StringBuilder()
        for ((i, ch) in spaced.withIndex()) {
            // Splits camelCase and underscores into lowercase words. "livingRoom" becomes "living
            // room" and "coffee_shop" becomes "coffee shop". The first character never gets a
            // leading space.
            if (i > 0 && ch.isUpperCase()) sb.append(' ')
            sb.append(ch.lowercaseChar())
        }
        return sb.toString()
    }

    private fun confidenceForInformative(evidence: VisionEvidence): Confidence {
        // With no classifications the score is 0, which gives LOW.
        val top = evidence.classifications.firstOrNull()?.confidence ?: 0f
        return when {
            top >= 0.85f -> Confidence.HIGH
            top >= 0.55f -> Confidence.MEDIUM
            else -> Confidence.LOW
        }
    }
}
