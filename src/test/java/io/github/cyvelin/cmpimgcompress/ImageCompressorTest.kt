/*
 * Builds PNG inputs in memory with Skia and runs the compressor synchronously. It checks the WebP
 * header, output dimensions and metadata for both config modes, resizing and decode failure.
 */
package io.github.cyvelin.cmpimgcompress

import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.random.Random

class ImageCompressorTest {
    /** A PNG drawn in code: one flat colour, or seeded noise that compresses badly. */
    private fun png(width: Int, height: Int, noise: Boolean = false): ImageData {
        // Every byte starts at 90, which gives one flat colour. Noise overwrites it from a seeded
        // Random(7), so the same pixels occur on every run.
        val pixels = ByteArray(width * height * 4) { 90 }
        if (noise) Random(7).nextBytes(pixels)
        // Every fourth byte is alpha, and -1 is 0xFF as a signed byte, so all pixels are fully
        // opaque to match OPAQUE.
        for (i in 3 until pixels.size step 4) pixels[i] = -1
        // N32 uses four bytes per pixel, so the row stride is width * 4.
        val image = Image.makeRaster(ImageInfo.makeN32(width, height, ColorAlphaType.OPAQUE), pixels, width * 4)
        return ImageData(image.encodeToData(EncodedImageFormat.PNG)!!.bytes, "image/png")
    }

    private fun compress(input: ImageData, config: CompressionConfig, resize: ResizeOptions = ResizeOptions()) =
        runBlocking { ImageCompressor.compress(input, config, resize) }

    /**
     * Decodes the output again so the tests can read its real pixel dimensions.
     */
    private fun size(result: CompressedImage): Pair<Int, Int> =
        Image.makeFromEncoded(result.data).let { it.width to it.height }

    @Test
    fun `by quality encodes WebP at the clamped, truncated quality in one attempt`() {
        val input = png(64, 48)
        val result = compress(input, CompressionConfig.ByQuality(72.9f))
        assertEquals("RIFF", String(result.data, 0, 4))
        // A WebP file is a RIFF container with "RIFF" at offset 0, a size field at bytes 4 to 7,
        // and "WEBP" at offset 8.
        assertEquals("WEBP", String(result.data, 8, 4))
        assertEquals(64 to 48, size(result))
        assertEquals("image/webp", result.mimeType)
        assertEquals(input.rawBytes.size, result.originalSizeBytes)
        assertEquals(result.data.size, result.compressedSizeBytes)
        // 72.9 is truncated to 72, not rounded.
        assertEquals(72f, result.metadata.finalQuality)
        assertEquals(1, result.metadata.encodingAttempts)
        assertNull(result.metadata.initialQuality)
        // 150 is clamped to 100 before encoding.
        assertEquals(100f, compress(input, CompressionConfig.ByQuality(150f)).metadata.finalQuality)
    }

    @Test
    fun `to a target size the attempts follow where the first encode lands`() {
        // Within target..target+35 KB: the predicted quality (ratio 0.03 gives 25 + 12) is kept.
        val within = compress(png(100, 100, noise = true), CompressionConfig.ByTargetSize(1)).metadata
        assertEquals(listOf(1, 37, 37..37), listOf(within.encodingAttempts, within.initialQuality, within.qualityRange))

        // Over twice the target: quality 37 * 0.6 = 22 still reaches the target and is kept.
        val over = compress(png(1000, 1000, noise = true), CompressionConfig.ByTargetSize(100))
        // The range runs from the final quality 22 up to the initial 37.
        assertEquals(listOf(2, 37, 22..37), listOf(over.metadata.encodingAttempts, over.metadata.initialQuality, over.metadata.qualityRange))
        assertEquals(22f, over.metadata.finalQuality)
        // The kept encode is at least 100 * 1024 bytes, so reaching the target here means not
        // falling below it.
        assertTrue(over.compressedSizeBytes >= 100 * 1024)

        // A target of 0 is taken as 1 KB (ratio over 0.7 gives 95); a flat image stays under it,
        // so the boost and the last try at 95 both run.
        val under = compress(png(64, 64), CompressionConfig.ByTargetSize(0)).metadata
        assertEquals(listOf(3, 95, 95..95), listOf(under.encodingAttempts, under.initialQuality, under.qualityRange))
    }

    @Test
    fun `resize keeps the aspect ratio within the long edge limit`() {
        val quality = CompressionConfig.ByQuality(50f)
        // The default options cap the long edge at 2560, so 4000x3000 scales by 0.64 to 2560x1920.
        assertEquals(2560 to 1920, size(compress(png(4000, 3000), quality)))
        // Downscaling only is the default, so a 100x50 image under a 200 limit stays the same
        // size.
        assertEquals(100 to 50, size(compress(png(100, 50), quality, ResizeOptions(maxLongEdgePx = 200))))
        assertEquals(200 to 100, size(compress(png(100, 50), quality, ResizeOptions(200, downscaleOnly = false))))
        // With no limit the image stays unchanged even when upscaling is allowed.
        assertEquals(100 to 50, size(compress(png(100, 50), quality, ResizeOptions(null, downscaleOnly = false))))
        // Very thin images keep at least one pixel.
        assertEquals(100 to 1, size(compress(png(1000, 2), quality, ResizeOptions(maxLongEdgePx = 100))))
    }

    @Test
    fun `bytes that are no image end in the library's exception naming the mime type`() {
        val error = assertThrows<IllegalArgumentException> {
            compress(ImageData("not an image".toByteArray(), "image/jpeg"), CompressionConfig.ByQuality(80f))
        }
        // The message names the MIME type the caller passed, not a detected format.
        assertEquals("Unable to decode input image: image/jpeg", error.message)
    }
}
