package io.github.cyvelin.cmpimgcompress

/**
 * Image complexity analysis results
 */
data class ImageComplexity(
    val pixelDensity: Double,
    val aspectRatio: Double,          // Width/Height ratio
    val megapixels: Double,           // Image size in MP
    val compressionDifficulty: CompressionDifficulty  // Expected compression outcome
)
