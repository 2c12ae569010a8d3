package com.garnelia.player.utils.cache

import java.io.InputStream
import java.io.OutputStream

object Utils {
    /**
     * Copies the whole input into the output and closes the input; the output stays open.
     */
    fun copyStream(input: InputStream, output: OutputStream) {
        input.use { it.copyTo(output) }
    }
}
