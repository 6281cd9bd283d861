/*
 * Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served here): hands
 * the bitmap on to Debian's facedetect (package facedetect), one Face for each face it prints.
 * See README, "Stand-ins".
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.hostTask
import com.google.mlkit.vision.common.runOnImage

class Face(val boundingBox: Rect)

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int): Builder = this
        fun setLandmarkMode(mode: Int): Builder = this
        fun setClassificationMode(mode: Int): Builder = this
        fun build(): FaceDetectorOptions = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val LANDMARK_MODE_NONE = 1
        const val CLASSIFICATION_MODE_NONE = 1
    }
}

class FaceDetector internal constructor() : AutoCloseable {
    /** facedetect prints "x y width height" for each face. */
    fun process(image: InputImage): Task<List<Face>> = hostTask {
        runOnImage(image, listOf("facedetect")).lines().mapNotNull { line ->
            val (x, y, w, h) = line.trim().split(Regex("\\s+")).mapNotNull(String::toIntOrNull)
                .takeIf { it.size == 4 } ?: return@mapNotNull null
            Face(Rect(x, y, x + w, y + h))
        }
    }

    override fun close() {}
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector()
}
