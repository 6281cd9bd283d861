/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit, not served here): holds the bitmap the
 * recognizers below read. See README, "Stand-ins".
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.util.concurrent.Executors

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}

private val hostWork = Executors.newCachedThreadPool()

/** Runs [block] off the caller's thread and hands back a real play-services Task. */
internal fun <T> hostTask(block: () -> T): Task<T> {
    val source = TaskCompletionSource<T>()
    hostWork.execute {
        try {
            source.setResult(block())
        } catch (error: Exception) {
            source.setException(error)
        }
    }
    return source.task
}

/**
 * Writes the image as a PNG and runs a Debian program on it ([command] then the file's path and
 * [trailing]); returns what it printed. A missing program or a non-zero exit fails the task.
 */
internal fun runOnImage(image: InputImage, command: List<String>, trailing: List<String> = emptyList()): String {
    val file = File.createTempFile("mlkit-stand-in", ".png")
    try {
        file.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val process = ProcessBuilder(command + file.absolutePath + trailing)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val output = process.inputStream.bufferedReader().readText()
        val exit = process.waitFor()
        // facedetect exits 2 when it finds no face, which is an answer, not a failure.
        check(exit == 0 || exit == 2) { "${command.first()} exited with $exit" }
        return output
    } finally {
        file.delete()
    }
}
