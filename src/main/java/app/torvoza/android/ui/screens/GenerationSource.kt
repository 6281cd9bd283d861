/*
 * Two values, CLOUD and ON_DEVICE, held as a nullable state by pickedPhotoIngestion's
 * generationSource parameter.
 */
package app.torvoza.android.ui.screens

enum class GenerationSource {
    CLOUD,
    ON_DEVICE
}
