/*
 * Selects between encoding at one fixed WebP quality and searching for a quality that reaches an
 * output size.
 */
package io.github.cyvelin.cmpimgcompress

/**
 * How the compressor picks the WebP quality.
 */
sealed class CompressionConfig {
    data class ByQuality(val qualityPercent: Float) : CompressionConfig()   // clamped to 0..100, then truncated
    data class ByTargetSize(val targetSizeKb: Int) : CompressionConfig()    // aimed-at output size in KB
}
