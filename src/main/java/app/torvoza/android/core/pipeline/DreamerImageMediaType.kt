package app.torvoza.android.core.pipeline

/**
 * Detects the image kind from magic bytes and reports what the Dreamer gateway accepts. HEIC and AVIF
 * are detected but not in the supported set.
 */
object DreamerImageMediaType {

    /** Media types the Dreamer gateway accepts directly. */
    val gatewaySupported: Set<String> = setOf(
        "image/jpeg",
        "image/png",
        "image/gif",
        "image/webp",
    )

    /** Upload size cap in bytes. */
    const val MAX_UPLOAD_BYTES = 4_500_000

    fun detect(data: ByteArray): String {
        if (data.size >= 2 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte()) return "image/jpeg"
        if (data.size >= 4 && data[0] == 0x89.toByte() && data[1] == 0x50.toByte() &&
            data[2] == 0x4E.toByte() && data[3] == 0x47.toByte()
        ) return "image/png"
        if (data.size >= 6) {
            val tag = String(data.copyOfRange(0, 6), Charsets.US_ASCII)
            if (tag == "GIF87a" || tag == "GIF89a") return "image/gif"
        }
        // ISO base media files carry "ftyp" at bytes 4-7 and the major brand at bytes 8-11.
        if (data.size >= 12 && String(data.copyOfRange(4, 8), Charsets.US_ASCII) == "ftyp") {
            val brand = String(data.copyOfRange(8, 12), Charsets.US_ASCII)
            if (brand in listOf("heic", "heix", "hevc", "hevx", "heif", "mif1", "msf1")) return "image/heic"
            if (brand == "avif" || brand == "avis") return "image/avif"
        }
        // WebP is "RIFF" at bytes 0-3, a size at 4-7, then "WEBP" at 8-11.
        if (data.size >= 12 && String(data.copyOfRange(0, 4), Charsets.US_ASCII) == "RIFF" &&
            String(data.copyOfRange(8, 12), Charsets.US_ASCII) == "WEBP"
        ) return "image/webp"
        // Unrecognised or too-short input falls back to JPEG, so isGatewaySupported reports it as
        // accepted.
        return "image/jpeg"
    }

    fun isGatewaySupported(mediaType: String): Boolean = mediaType in gatewaySupported
}
