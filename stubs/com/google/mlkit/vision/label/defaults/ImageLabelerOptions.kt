/*
 * Stand-in for ML Kit's default labeler options (com.google.mlkit, not served here). See README,
 * "Stand-ins".
 */
package com.google.mlkit.vision.label.defaults

class ImageLabelerOptions private constructor(val confidenceThreshold: Float) {
    class Builder {
        private var threshold = 0.5f

        fun setConfidenceThreshold(threshold: Float): Builder = apply { this.threshold = threshold }

        fun build(): ImageLabelerOptions = ImageLabelerOptions(threshold)
    }
}
