/*
 * Wraps a buffered output stream so that one invoke call closes it.
 */
package com.evrinor.memento.common.components

import java.io.BufferedOutputStream

class UploadFileCloser(
    private val bufferedOutputStream: BufferedOutputStream
) {
    operator fun invoke() {
        bufferedOutputStream.close()
    }
}
