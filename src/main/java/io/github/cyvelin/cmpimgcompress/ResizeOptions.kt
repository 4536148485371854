package io.github.cyvelin.cmpimgcompress

    /**
     * Input resize guardrails applied prior to encoding.
     */
    data class ResizeOptions(
        val maxLongEdgePx: Int? = 2560,
        val downscaleOnly: Boolean = true,
        val maintainAspectRatio: Boolean = true
    )
