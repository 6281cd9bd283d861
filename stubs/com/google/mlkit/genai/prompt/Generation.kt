/*
 * Stand-in for the system's on-device model behind ML Kit GenAI Prompt (com.google.mlkit:
 * genai-prompt, not served here). The model is a device: this plain stand-in lets the app's code
 * run. It answers DOWNLOADABLE until download() has emitted its progress and DownloadCompleted,
 * then AVAILABLE, and writes a short sentence from the request's image: its shape, size and main
 * colour, cut to maxOutputTokens words. See README, "Stand-ins".
 */
package com.google.mlkit.genai.prompt

import android.graphics.Bitmap
import com.google.mlkit.genai.common.DownloadStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ImagePart(val bitmap: Bitmap)

class TextPart(val textString: String)

class GenerateContentRequest private constructor(val parts: List<Any>, val maxOutputTokens: Int) {
    class Builder(vararg parts: Any) {
        private val parts = parts.toList()
        var maxOutputTokens: Int = 256

        fun build(): GenerateContentRequest = GenerateContentRequest(parts, maxOutputTokens)
    }
}

class Candidate(val text: String, val finishReason: Int)

class GenerateContentResponse(val candidates: List<Candidate>)

class GenerativeModel internal constructor() {
    @Volatile
    private var downloaded = false

    suspend fun checkStatus(): Int = if (downloaded) AVAILABLE else DOWNLOADABLE

    fun download(): Flow<DownloadStatus> = flow {
        emit(DownloadStatus.DownloadStarted(MODEL_BYTES))
        emit(DownloadStatus.DownloadProgress(MODEL_BYTES))
        downloaded = true
        emit(DownloadStatus.DownloadCompleted)
    }

    suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse {
        check(downloaded) { "The model is not downloaded" }
        val image = request.parts.filterIsInstance<ImagePart>().single().bitmap
        val shape = when {
            image.width > image.height -> "wide"
            image.width < image.height -> "tall"
            else -> "square"
        }
        val words = "A $shape picture, ${image.width} by ${image.height} pixels, mostly ${mainColour(image)}."
            .split(' ')
        val cut = words.size > request.maxOutputTokens
        // finishReason 1 marks output cut at the token limit, 0 a finished answer.
        return GenerateContentResponse(
            listOf(Candidate(words.take(request.maxOutputTokens).joinToString(" "), if (cut) 1 else 0)),
        )
    }

    private fun mainColour(bitmap: Bitmap): String {
        var r = 0L; var g = 0L; var b = 0L; var n = 0L
        val step = maxOf(1, maxOf(bitmap.width, bitmap.height) / 64)
        for (y in 0 until bitmap.height step step) for (x in 0 until bitmap.width step step) {
            val c = bitmap.getPixel(x, y)
            r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF; n++
        }
        val (mr, mg, mb) = listOf(r / n, g / n, b / n).map(Long::toInt)
        val max = maxOf(mr, mg, mb)
        val min = minOf(mr, mg, mb)
        if (max - min < 32) return when { max < 64 -> "black"; min > 200 -> "white"; else -> "gray" }
        val hue = when (max) {
            mr -> 60f * (mg - mb) / (max - min)
            mg -> 60f * (mb - mr) / (max - min) + 120f
            else -> 60f * (mr - mg) / (max - min) + 240f
        }.let { if (it < 0) it + 360f else it }
        val name = when {
            hue < 15 || hue >= 330 -> "red"
            hue < 45 -> "orange"
            hue < 70 -> "yellow"
            hue < 170 -> "green"
            hue < 260 -> "blue"
            else -> "purple"
        }
        return when { max < 110 -> "dark $name"; min > 170 -> "light $name"; else -> name }
    }

    private companion object {
        const val DOWNLOADABLE = 1
        const val AVAILABLE = 3
        const val MODEL_BYTES = 1_000_000L
    }
}

object Generation {
    @JvmStatic
    fun getClient(): GenerativeModel = GenerativeModel()
}
