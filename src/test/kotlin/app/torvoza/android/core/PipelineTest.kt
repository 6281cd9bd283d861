/*
 * Runs PipelineFactory.describe on one normalised PNG that reads OPEN DAILY and checks the
 * returned text, composer kind, confidence and WAI rule notes. A fake DeviceModelRuntime returns
 * fixed text, or no runtime is passed at all, so each test chooses between the heuristic composer
 * and the device model path. Options for OCR, image type and length preset change which path runs
 * and how the text is cut.
 */
package app.torvoza.android.core

import android.graphics.Bitmap
import app.torvoza.android.core.models.AltTextOptions
import app.torvoza.android.core.models.ComposerKind
import app.torvoza.android.core.models.Confidence
import app.torvoza.android.core.models.ImageTypeOverride
import app.torvoza.android.core.models.IncludeOCR
import app.torvoza.android.core.models.LengthPreset
import app.torvoza.android.core.models.PipelineError
import app.torvoza.android.core.pipeline.DeviceModelRuntime
import app.torvoza.android.core.pipeline.HeuristicComposer
import app.torvoza.android.core.pipeline.PipelineFactory
import app.torvoza.android.core.standards.WAIRules
import app.torvoza.android.core.vision.Classification
import app.torvoza.android.core.vision.EvidenceKind
import app.torvoza.android.core.vision.ImageNormalizer
import app.torvoza.android.core.vision.VisionEvidence
import app.torvoza.android.textImagePng
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PipelineTest {
    /**
     * Normalised once for each test instance, and every describe call in that test uses it.
     */
    private val image = ImageNormalizer.normalize(textImagePng("OPEN DAILY"))

    /**
     * Stands in for the on-device model by returning the given text for any image and options.
     */
    private fun model(text: String?) = object : DeviceModelRuntime {
        override suspend fun describe(image: Bitmap, options: AltTextOptions): String? = text
    }

    /**
     * Null text passes no runtime, so the heuristic composer runs. The pair keeps the result
     * together with its standards-note rule ids in order.
     */
    private fun ruleIds(options: AltTextOptions = AltTextOptions(), text: String? = null) =
        runBlocking { PipelineFactory.describe(image, options, text?.let(::model)) }
            .let { it to it.standardsNotes.map { note -> note.ruleId } }

    @Test
    fun basicVisionReadsTheTextInThePhoto() {
        val (result, rules) = ruleIds()
        assertEquals(ComposerKind.HEURISTIC, result.composerKind)
        assertTrue(result.outputText, result.outputText.startsWith("An image. Text reads: \"OPEN DAILY"))
        // The order is part of the check: the informative note comes first, then the text-in-image
        // note.
        assertEquals(listOf(WAIRules.Id.INFORMATIVE.key, WAIRules.Id.TEXT_IN_IMAGE.key), rules)
        assertTrue(result.containsText)
    }

    @Test
    fun aPlaceThatIsTheTopLabelIsNamedOnce() {
        // With kitchen as the top label and table second, the place is named only once: "A kitchen
        // with table."
        val kitchen = VisionEvidence(listOf(Classification("kitchen", 0.9f), Classification("table", 0.6f)), kinds = setOf(EvidenceKind.CLASSIFICATION))
        assertEquals("A kitchen with table.", HeuristicComposer().describe(kitchen, AltTextOptions()).outputText)
    }

    @Test
    fun textIsLeftOutWhenTheUserSaysNever() {
        val (result, rules) = ruleIds(AltTextOptions(includeOCR = IncludeOCR.NEVER))
        // Without OCR only the dominant colour remains, which gives low confidence.
        assertEquals("An image. Dominant color white.", result.outputText)
        assertEquals(listOf(WAIRules.Id.INFORMATIVE.key), rules)
        assertEquals(Confidence.LOW, result.confidence)
    }

    @Test
    fun decorativeGivesEmptyAltWithoutAskingTheModel() {
        // The model offers "A sign", yet the result is empty alt text with only the decorative
        // note.
        val (result, rules) = ruleIds(AltTextOptions(imageTypeOverride = ImageTypeOverride.DECORATIVE), "A sign")
        assertEquals("", result.outputText)
        assertTrue(result.isLikelyDecorative)
        assertEquals(listOf(WAIRules.Id.DECORATIVE.key), rules)
    }

    @Test
    fun functionalFramesTheVisibleLabelAsAnAction() {
        val (result, rules) = ruleIds(AltTextOptions(imageTypeOverride = ImageTypeOverride.FUNCTIONAL))
        assertTrue(result.outputText, result.outputText.endsWith("— replace with the action this control performs."))
        assertEquals(listOf(WAIRules.Id.FUNCTIONAL.key), rules)
    }

    @Test
    fun modelTextIsValidatedPrefixScrubAndCapital() {
        // The "photo of" prefix is removed and the first letter capitalised, the religious
        // attribute is scrubbed, and confidence drops to LOW. The prefix note appears exactly
        // once.
        val (result, rules) = ruleIds(text = "photo of a Muslim man reading a sign that says open daily")
        assertEquals(ComposerKind.DEVICE_MODEL, result.composerKind)
        assertEquals("A man reading a sign that says open daily", result.outputText)
        assertEquals(Confidence.LOW, result.confidence)
        assertTrue(rules.contains(WAIRules.Id.NO_PROTECTED_ATTRIBUTE_INFER.key))
        assertEquals(1, rules.count { it == WAIRules.Id.NO_IMAGE_OF_PREFIX.key })
    }

    @Test
    fun modelTextIsCutToTheLengthAtASentenceOrWord() {
        // The sentence is 93 characters. Doubled with a space it is 187, over the 150 of the brief
        // preset, so the cut falls after the first full sentence and the length-ceiling note is
        // added.
        val sentence = "A shop sign on a pale brick wall reads open daily in large black capitals above a green door."
        val (sentenceCut, rules) = ruleIds(AltTextOptions(lengthPreset = LengthPreset.BRIEF_WAI), "$sentence $sentence")
        assertEquals(sentence, sentenceCut.outputText)
        assertTrue(rules.contains(WAIRules.Id.LENGTH_CEILING.key))
        // Sixty words give 300 characters with no sentence end, so the cut lands on a word
        // boundary, ends in an ellipsis and stays within 100 characters.
        val words = "word ".repeat(60)
        val (wordCut, _) = ruleIds(AltTextOptions(lengthPreset = LengthPreset.INSTAGRAM_THREADS), words)
        assertTrue(wordCut.outputText, wordCut.outputText.endsWith("word…") && wordCut.outputText.length <= 100)
    }

    @Test
    fun blankModelTextFallsBackToBasicVision() {
        // Whitespace-only model text counts as no answer, and the heuristic composer still
        // produces non-blank text.
        val (result, _) = ruleIds(text = "  ")
        assertEquals(ComposerKind.HEURISTIC, result.composerKind)
        assertFalse(result.outputText.isBlank())
    }

    @Test(expected = PipelineError.ImageUnreadable::class)
    fun bytesThatAreNoImageAreRefused() {
        // Bytes that do not decode as an image raise ImageUnreadable before any pipeline step
        // runs.
        ImageNormalizer.normalize("not an image".toByteArray())
    }
}
