package io.github.cyvelin.cmpimgcompress

/**
 * Result of a compression: the encoded bytes and what it took to get them.
 */
data class CompressedImage(
    val data: ByteArray,              // encoded output bytes
    val originalSizeBytes: Int,       // size of the encoded input
    val compressedSizeBytes: Int,     // size of data
    val mimeType: String,             // e.g. "image/webp"
    val metadata: CompressionMetadata
)
