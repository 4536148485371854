package io.github.cyvelin.cmpimgcompress

/**
 * Encoded image container shared by clients and the compressor.
 */
data class ImageData(
    val rawBytes: ByteArray,     // encoded image bytes, decoded by the compressor
    val mimeType: String        // e.g.  "image/jpeg", "image/png", "image/webp"
)
