/*
 * Closes the buffered upload stream, which also flushes any bytes still buffered.
 */
package com.evrinor.memento.common.components

import java.io.BufferedOutputStream

internal fun closeUploadStream(bufferedOutputStream: BufferedOutputStream) {
    bufferedOutputStream.close()
}
