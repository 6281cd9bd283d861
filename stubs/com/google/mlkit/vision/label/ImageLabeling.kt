/*
 * Stand-in for ML Kit image labeling (com.google.mlkit:image-labeling, not served here). Nothing
 * served labels images, so this labeler finds no labels. See README, "Stand-ins".
 */
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions

class ImageLabel(val text: String, val confidence: Float)

class ImageLabeler internal constructor(private val options: ImageLabelerOptions) : AutoCloseable {
    fun process(image: InputImage): Task<List<ImageLabel>> = Tasks.forResult(emptyList())

    override fun close() {}
}

object ImageLabeling {
    @JvmStatic
    fun getClient(options: ImageLabelerOptions): ImageLabeler = ImageLabeler(options)
}
