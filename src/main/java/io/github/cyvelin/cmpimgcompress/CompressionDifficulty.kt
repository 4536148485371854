/*
 * Three levels, declared from easiest to hardest, so ordinal order follows difficulty.
 */
package io.github.cyvelin.cmpimgcompress

/**
 * Expected compression outcome for an image.
 */
enum class CompressionDifficulty {
    EASY,
    MODERATE,
    HARD
}
