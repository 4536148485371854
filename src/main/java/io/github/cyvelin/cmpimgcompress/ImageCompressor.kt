package io.github.cyvelin.cmpimgcompress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Color
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Public façade for image compression.
 */
object ImageCompressor {
    suspend fun compress(
        input: ImageData,
        config: CompressionConfig,
        resize: ResizeOptions = ResizeOptions(maxLongEdgePx = 2560)
    ): CompressedImage = withContext(Dispatchers.Default) {
        // Timing covers decode, resize and every encode attempt.
        val startTime = System.currentTimeMillis()
        
        // Load the image once at the beginning
        val originalSize = input.rawBytes.size
        val sourceImage = loadImageOnce(input, input.rawBytes)
        
        // Resize if needed
        val workingImage = resizeIfNeeded(
            resize,
            sourceImage
        )
        
        // Once a resized copy exists the decoded source is not needed; the working image is
        // closed after the last encode.
        if (workingImage !== sourceImage) sourceImage.close()

        when (config) {
            is CompressionConfig.ByQuality -> {
                // Quality is clamped, then truncated, so 72.9 becomes 72.
                val quality = config.qualityPercent.coerceIn(0f, 100f).toInt()
                val resultBytes = encodeWebP(workingImage, quality)
                CompressedImage(
                    data = resultBytes,
                    originalSizeBytes = originalSize,
                    compressedSizeBytes = resultBytes.size,
                    mimeType = "image/webp",
                    metadata = CompressionMetadata(
                        finalQuality = quality.toFloat(),
                        encodingAttempts = 1,
                        processingTimeMs = System.currentTimeMillis() - startTime,
                        platformInfo = "DesktopSkia"
                    )
                )
            }

            is CompressionConfig.ByTargetSize -> {
                // A target of zero or below becomes 1 KB, which is 1024 bytes.
                val targetBytes = config.targetSizeKb.coerceAtLeast(1) * 1024
                // The ratio uses the encoded input byte count, not the resized image, so it only
                // steers the first guess.
                val compressionRatio = targetBytes.toDouble() / originalSize
                
                // More conservative mathematical prediction - bias towards higher quality
                val baseQuality = when {
                    compressionRatio > 0.7 -> 90   // Don't compress much, use very high quality
                    compressionRatio > 0.5 -> 82   // Light compression, maintain high quality
                    compressionRatio > 0.3 -> 72   // Moderate compression, still good quality
                    compressionRatio > 0.2 -> 62   // Higher compression, preserve quality
                    compressionRatio > 0.1 -> 52   // Aggressive compression, compromise quality
                    compressionRatio > 0.05 -> 35  // Very aggressive, but still readable
                    else -> 25                     // Extreme compression, minimum acceptable
                }
                
                // More conservative adjustments - always bias upward to preserve quality
                val complexityAdjustment = when {
                    compressionRatio < 0.05 -> 12  // Extreme compression, bias significantly upward
                    compressionRatio < 0.15 -> 15  // Very high compression, bias upward
                    compressionRatio < 0.3 -> 12   // High compression, bias upward
                    else -> 8                      // Moderate compression, still bias upward
                }
                
                // Clamped to 20..95. For example, a ratio of 0.4 gives 72 + 8 = 80, and a ratio of
                // 0.8 gives 90 + 8 = 98, capped to 95.
                val predictedQuality = (baseQuality + complexityAdjustment).coerceIn(20, 95)
                
                // First encoding attempt with predicted quality
                val firstBytes = encodeWebP(workingImage, predictedQuality)
                var finalBytes = firstBytes
                var finalQuality = predictedQuality
                var attempts = 1
                
                val tolerance = maxOf(35 * 1024, targetBytes / 15) // At least 35KB tolerance
                val minAcceptableSize = targetBytes               // Never go below target
                val maxAcceptableSize = targetBytes + tolerance  // Allow exceeding for quality
                
                // Accepted window is targetBytes..targetBytes+tolerance, so a result under the
                // target counts as a miss too. For a 500 KB target (512000 bytes), tolerance is
                // max(35840, 34133) = 35840, giving 512000..547840.
                if (firstBytes.size !in minAcceptableSize..maxAcceptableSize) {
                    // Second attempt with more aggressive quality adjustment
                    if (firstBytes.size > maxAcceptableSize) {
                        // File is too large - need more compression
                        val sizeExcessRatio = firstBytes.size.toDouble() / targetBytes
                        val aggressiveAdjustment = when {
                            sizeExcessRatio > 2.0 -> 0.6    // If 2x too large, reduce quality by 40%
                            sizeExcessRatio > 1.5 -> 0.7    // If 1.5x too large, reduce quality by 30%
                            else -> 0.8                     // Otherwise reduce by 20%
                        }
                        // For example, predicted 80 with output 2.5x the target gives 80 * 0.6 =
                        // 48. Quality never drops below 8.
                        val reducedQuality = (predictedQuality * aggressiveAdjustment).toInt().coerceAtLeast(8)
                        val secondBytes = encodeWebP(workingImage, reducedQuality)
                        attempts++
                        
                        // Keep the reduced result only if it still reaches the target size
                        if (secondBytes.size >= targetBytes) {
                            finalBytes = secondBytes
                            finalQuality = reducedQuality
                        } else {
                            // If it fell below target, go back to original predicted quality
                            finalBytes = firstBytes
                            finalQuality = predictedQuality
                        }
                        
                    } else {
                        // File is too small - need more quality
                        val sizeDeficitRatio = targetBytes.toDouble() / firstBytes.size
                        val aggressiveBoost = when {
                            sizeDeficitRatio > 2.0 -> 1.8   // If 2x too small, boost quality by 80%
                            sizeDeficitRatio > 1.5 -> 1.6   // If 1.5x too small, boost quality by 60%
                            sizeDeficitRatio > 1.2 -> 1.4   // If 1.2x too small, boost quality by 40%
                            else -> 1.25                    // Otherwise boost by 25%
                        }
                        // For example, predicted 60 with output 1.3x under target gives 60 * 1.4 =
                        // 84. Quality is capped at 95.
                        val boostedQuality = (predictedQuality * aggressiveBoost).toInt().coerceAtMost(95)
                        val secondBytes = encodeWebP(workingImage, boostedQuality)
                        attempts++
                        
                        // If we have more attempts and still under target, try one more time with max aggressive
                        if (secondBytes.size < targetBytes && attempts < 3) {
                            // If boostedQuality is already 95, this repeats the encode at 95.
                            val finalBoostQuality = minOf(95, boostedQuality + 15) // Try even higher
                            val thirdBytes = encodeWebP(workingImage, finalBoostQuality)
                            attempts++
                            
                            if (thirdBytes.size >= targetBytes) {
                                finalBytes = thirdBytes
                                finalQuality = finalBoostQuality
                            } else {
                                finalBytes = secondBytes
                                finalQuality = boostedQuality
                            }
                        } else {
                            finalBytes = secondBytes
                            finalQuality = boostedQuality
                        }
                    }
                }
                
                CompressedImage(
                    data = finalBytes,
                    originalSizeBytes = originalSize,
                    compressedSizeBytes = finalBytes.size,
                    mimeType = "image/webp",
                    metadata = CompressionMetadata(
                        finalQuality = finalQuality.toFloat(),
                        encodingAttempts = attempts,
                        processingTimeMs = System.currentTimeMillis() - startTime,
                        initialQuality = predictedQuality,
                        qualityRange = IntRange(
                            minOf(predictedQuality, finalQuality),
                            maxOf(predictedQuality, finalQuality)
                        ),
                        platformInfo = "Desktop"
                    )
                )
            }
        }.also { workingImage.close() }
    }

    /**
     * Input that Skia cannot decode throws IllegalArgumentException before any resizing or
     * encoding.
     */
    private fun loadImageOnce(input: ImageData, bytes: ByteArray): Image {
        // Skiko throws its own exception for undecodable bytes instead of answering null.
        return try { Image.makeFromEncoded(bytes) } catch (e: IllegalArgumentException) { null }
            ?: throw IllegalArgumentException("Unable to decode input image: ${input.mimeType}")
    }

    private fun resizeIfNeeded(
        resize: ResizeOptions,
        sourceImage: Image
    ): Image {
        // A null limit skips resizing and encodes the decoded source as is.
        val maxEdge = resize.maxLongEdgePx ?: return sourceImage
        val width = sourceImage.width
        val height = sourceImage.height
        val longEdge = maxOf(width, height)
        
        // With downscaleOnly false, smaller images are scaled up so their long edge equals
        // maxEdge.
        if (resize.downscaleOnly && longEdge <= maxEdge) {
            return sourceImage
        }

        // Calculate new dimensions
        val scaleFactor = maxEdge.toFloat() / longEdge.toFloat()
        // Truncation keeps the size inside the limit, for example 4000x3000 at 2560 gives scale
        // 0.64 and 2560x1920. The floor of 1 keeps very thin images from reaching zero width or
        // height.
        val newWidth = (width * scaleFactor).toInt().coerceAtLeast(1)
        val newHeight = (height * scaleFactor).toInt().coerceAtLeast(1)

        // Create surface for resizing
        val surface = Surface.makeRasterN32Premul(newWidth, newHeight)
        val canvas = surface.canvas
        // The surface starts fully transparent, so source alpha carries into the snapshot.
        canvas.clear(Color.TRANSPARENT)
        
        val paint = Paint().apply {
            isAntiAlias = false
        }
        
        val srcRect = Rect.makeWH(width.toFloat(), height.toFloat())
        val dstRect = Rect.makeWH(newWidth.toFloat(), newHeight.toFloat())
        
        canvas.drawImageRect(sourceImage, srcRect, dstRect, paint)
        paint.close()
        
        // The snapshot keeps its own reference to the pixels, so the surface can be closed.
        return surface.makeImageSnapshot().also { surface.close() }
    }

    /**
     * A null result from Skia is turned into an exception, so callers always get bytes.
     */
    private fun encodeWebP(image: Image, quality: Int): ByteArray {
        val data = image.encodeToData(
            EncodedImageFormat.WEBP,
            quality.coerceIn(0, 100)
        ) ?: throw RuntimeException("Skia failed to encode WebP at quality $quality")
        return data.use { it.bytes }
    }
}
