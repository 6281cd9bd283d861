package app.torvoza.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream

/** A PNG of dark [text] on a light ground, large enough for tesseract to read. */
fun textImagePng(text: String = "OPEN DAILY", width: Int = 640, height: Int = 200): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(245, 245, 240))
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(20, 20, 20); textSize = 64f }
    canvas.drawText(text, 40f, height / 2f + 24f, paint)
    return ByteArrayOutputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it); it.toByteArray() }
}
