package io.github.cyvelin.cmpimgcompress

/**
 * Details of how a compression result was reached.
 */
data class CompressionMetadata(
    val finalQuality: Float,          // quality of the returned encoding
    val encodingAttempts: Int,        // encodes performed
    val processingTimeMs: Long,       // decode, resize and encoding time
    val initialQuality: Int? = null,  // first predicted quality, target-size mode only
    val qualityRange: IntRange? = null, // qualities between initial and final, target-size mode only
    val platformInfo: String
)
