/*
 * Turns command-line arguments into a compression config and resize options, then runs the suspend
 * compressor synchronously. It writes the encoded bytes to the output path and prints sizes and
 * metadata. Usage errors exit with status 2 and compression failures with status 1.
 */
package io.github.cyvelin.cmpimgcompress.example

import io.github.cyvelin.cmpimgcompress.CompressionConfig
import io.github.cyvelin.cmpimgcompress.ImageCompressor
import io.github.cyvelin.cmpimgcompress.ImageData
import io.github.cyvelin.cmpimgcompress.ResizeOptions
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.system.exitProcess

/**
 * Example caller: compresses one image file to WebP and prints the result's sizes and metadata.
 * Arguments: <input> <output> quality <percent> | target <KB> [max long edge px | none]
 */
fun main(args: Array<String>) {
    // Accepts only four or five arguments whose third one names the mode.
    if (args.size !in 4..5 || args[2] !in setOf("quality", "target")) {
        System.err.println("usage: <input> <output> quality <percent> | target <KB> [max long edge px | none]")
        exitProcess(2)
    }
    val input = File(args[0])
    val extension = input.extension.lowercase()
    // The MIME type comes only from the file extension, so "photo.JPG" gives "image/jpeg" and
    // "x.png" gives "image/png".
    val mimeType = "image/" + if (extension == "jpg") "jpeg" else extension
    val config = if (args[2] == "quality") {
        CompressionConfig.ByQuality(args[3].toFloat())
    } else {
        CompressionConfig.ByTargetSize(args[3].toInt())
    }
    // The optional fifth argument behaves as follows: absent keeps the ResizeOptions defaults,
    // "none" removes the long-edge limit, and a number sets that limit.
    val resize = when (val edge = args.getOrNull(4)) {
        null -> ResizeOptions()
        "none" -> ResizeOptions(maxLongEdgePx = null)
        else -> ResizeOptions(maxLongEdgePx = edge.toInt())
    }

    val result = try {
        // The whole input file is read into memory, and runBlocking waits here for the suspend
        // call.
        runBlocking { ImageCompressor.compress(ImageData(input.readBytes(), mimeType), config, resize) }
    } catch (e: IllegalArgumentException) {
        System.err.println(e.message)
        exitProcess(1)
    }
    File(args[1]).writeBytes(result.data)

    val metadata = result.metadata
    println("Original:   ${result.originalSizeBytes} bytes")
    println("Compressed: ${result.compressedSizeBytes} bytes (${result.mimeType})")
    println("Final quality: ${metadata.finalQuality}, attempts: ${metadata.encodingAttempts}, ${metadata.processingTimeMs} ms")
    // initialQuality is set only in target-size mode, so this line prints nothing for quality
    // mode.
    metadata.initialQuality?.let { println("Initial quality: $it, range: ${metadata.qualityRange}") }
}
