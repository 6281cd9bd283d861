/*
 * Stores four rectangle edges and derives centre, width, height and area from them; edges are
 * unchecked, so width or height can be negative.
 */
package app.torvoza.android.core.vision

/** Axis-aligned rect in normalized coordinates. */
data class RectFNormalized(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val midX: Float get() = (left + right) / 2f
    val midY: Float get() = (top + bottom) / 2f
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val area: Float get() = width * height
}
