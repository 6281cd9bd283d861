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
import standin.averageColourName
import standin.shapeName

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
        val words = "A ${shapeName(image.width, image.height)} picture, ${image.width} by ${image.height} pixels, mostly ${averageColourName(image.width, image.height, image::getPixel)}."
            .split(' ')
        val cut = words.size > request.maxOutputTokens
        // finishReason 1 marks output cut at the token limit, 0 a finished answer.
        return GenerateContentResponse(
            listOf(Candidate(words.take(request.maxOutputTokens).joinToString(" "), if (cut) 1 else 0)),
        )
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
