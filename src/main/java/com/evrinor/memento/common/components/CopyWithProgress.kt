package com.evrinor.memento.common.components

import com.evrinor.memento.common.util.OkioTransferChannel

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.InputStream

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

suspend fun copyWithProgress(
    inputStream: FileInputStream,
    buffer: ByteArray,
    transfer: OkioTransferChannel,
    readSoFar: Ref.LongRef,
    stopDownload: Ref.BooleanRef
) {
    var readBytes = 0

    var checkProgress = false
    val stream: InputStream = inputStream
    val bufferedInputStream = if (stream is BufferedInputStream) {
        stream
    } else {
        // Only wraps a stream that is not already buffered, using an 8192-byte buffer.
        BufferedInputStream(stream, 8192)
    }
    // Closing the buffered wrapper also closes inputStream once the loop exits.
    bufferedInputStream.use {
        do {
            if (checkProgress) {
                readSoFar.element += readBytes
                if (readBytes >= 0 && !stopDownload.element) {
                    //This if branch is kept running until we read -1 bytes from the stream
                    //or stopDownload is set to true
                    checkProgress = false
                } else {
                    break
                }
            } else {
                // Returns -1 at end of file, which ends the loop on the next pass.
                readBytes = bufferedInputStream.read(buffer)
                LocalStorageController.logger.debug("Read bytes: $readBytes")
                if (readBytes == 0) {
                    // Nothing was read, so wait before trying again instead of spinning.
                    delay(LocalStorageController.DEFAULT_TIMEOUT)
                }
                if (readBytes > 0) {
                    transfer.writeData(buffer, 0, readBytes)
                }
                // The next pass counts these bytes and decides whether to stop.
                checkProgress = true
            }
        } while (true)

        LocalStorageController.logger.debug("Download done")
    }
}
