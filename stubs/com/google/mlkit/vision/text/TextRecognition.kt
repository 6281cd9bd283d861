/*
 * Stand-in for ML Kit text recognition (com.google.mlkit, not served here): hands the bitmap on
 * to Debian's tesseract (package tesseract-ocr). See README, "Stand-ins".
 */
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.hostTask
import com.google.mlkit.vision.common.runOnImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class Text(val text: String)

class TextRecognizer internal constructor() : AutoCloseable {
    fun process(image: InputImage): Task<Text> =
        hostTask { Text(runOnImage(image, listOf("tesseract"), listOf("stdout")).trim()) }

    override fun close() {}
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
