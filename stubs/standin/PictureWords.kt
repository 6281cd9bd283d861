/*
 * Shared by the stand-ins in stubs/ (the device model and the describe gateway): plain words for a
 * picture's shape and average colour. See README, "Stand-ins".
 */
package standin

/** "black", "white", "gray", or a hue name with "dark"/"light" where it is. */
internal fun colourName(r: Int, g: Int, b: Int): String {
    val max = maxOf(r, g, b)
    val min = minOf(r, g, b)
    if (max - min < 32) return when { max < 64 -> "black"; min > 200 -> "white"; else -> "gray" }
    val hue = when (max) {
        r -> 60f * (g - b) / (max - min)
        g -> 60f * (b - r) / (max - min) + 120f
        else -> 60f * (r - g) / (max - min) + 240f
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

/** The average colour of the pixels [pixel] gives, sampled about 64 to a side. */
internal fun averageColourName(width: Int, height: Int, pixel: (Int, Int) -> Int): String {
    var r = 0L; var g = 0L; var b = 0L; var n = 0L
    val step = maxOf(1, maxOf(width, height) / 64)
    for (y in 0 until height step step) for (x in 0 until width step step) {
        val c = pixel(x, y)
        r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF; n++
    }
    return colourName((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
}

internal fun shapeName(width: Int, height: Int): String = when {
    width > height -> "wide"
    width < height -> "tall"
    else -> "square"
}
