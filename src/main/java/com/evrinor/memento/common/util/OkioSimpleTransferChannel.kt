/*
 * An in-memory byte pipe between coroutines: writeData appends bytes to one shared okio Buffer
 * through a buffered sink, and handleBytesReceived drains it through a buffered source, passing
 * chunks to a callback. Every touch of the buffer happens under mutex. A byte counter makes
 * writers poll every 10 ms while too much is unread. close sets sinkDone, and the reader loop ends
 * once the buffer is empty after that.
 */
package com.evrinor.memento.common.util

import kotlin.random.Random
import kotlin.random.nextULong
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.Sink
import okio.Source
import okio.buffer

@ExperimentalStdlibApi
class OkioSimpleTransferChannel(private val debugFilePath: String = "") : OkioSimpleSink, OkioSimpleSource {

    val id = Random.nextULong()

    var signalBlockDebug = true

    companion object {
        /**
         * Writers wait only while the unread count is above this, so a single write can still push
         * the buffer past it.
         */
        val MAX_BUFFER_SIZE = 10_000_000UL //10MB
        val EMPTY_BYTE_ARRAY = ByteArray(0)
    }
    private val buffer = Buffer()
    private val source : BufferedSource
    private val sink : BufferedSink
    private val mutex = Mutex()
    private val sizeLockMutex = Mutex()
    /**
     * Unread bytes: raised by writeData and lowered by handleBytesReceived, both under mutex.
     */
    private var numberOfBytesAvailable = atomic<ULong>(0u)

    private var sinkDone = false

    init {
        // Buffer is both a Source and a Sink, so the cast picks the wrapper
        source = (buffer as Source).buffer()
        sink = (buffer as Sink).buffer()
    }

    override suspend fun writeData(data: ByteArray, offset: Int, size: Int) {
        OkioTransferLogger.logger.debug("Writing $size bytes to buffer")
        // Writers queue here for the size check and hand it on only once they hold mutex.
        sizeLockMutex.lock()
        while (numberOfBytesAvailable.value > MAX_BUFFER_SIZE) {
            if (signalBlockDebug) {
                OkioTransferLogger.logger.debug("Blocking becuase of MAX_BUFFER_SIZE")
                signalBlockDebug = false
            }
            delay(10)
        }
        // Re-arms the one-time blocking log line for the next wait.
        signalBlockDebug = true
        mutex.withLock {
            sizeLockMutex.unlock()
            sink.write(data, offset, size)
            // Moves the bytes out of the sink's own buffer into the shared Buffer so the source
            // can read them.
            sink.flush()
            numberOfBytesAvailable.value = numberOfBytesAvailable.value + size.toULong()
        }

    }

    override suspend fun close() {
        mutex.withLock {
            sinkDone = true
        }
    }

    override suspend fun handleBytesReceived(
        preferredChunkSize: ULong?,
        byteArrayHandler: suspend (ByteArray) -> Unit
    ) {
        var receivedByteCount = 0L
        do {
            // Ends only after close and once every buffered byte was delivered. The buffer is read
            // under the lock the writer holds: it is not safe to share between threads.
            if (mutex.withLock { source.exhausted() && sinkDone }) {
                OkioTransferLogger.logger.debug("Done ${debugFilePath}" )
                break
            }
            mutex.withLock {
                // Before close, a chunk is taken only when preferredChunkSize bytes are buffered,
                // otherwise the handler is skipped. After close, full chunks are read first and
                // then the rest in one piece. For example, with a chunk size of 4 and 10 bytes
                // followed by close, the handler gets 4, then 4, then 2.
                val fileData = if (preferredChunkSize != null && !sinkDone) {
                    if (source.request(preferredChunkSize.toLong())) {
                        source.readByteArray(preferredChunkSize.toLong())
                    } else {
                        EMPTY_BYTE_ARRAY
                    }
                } else if (preferredChunkSize != null && source.request(preferredChunkSize.toLong())) {
                    source.readByteArray(preferredChunkSize.toLong())
                } else {
                    source.readByteArray()
                }
                // An empty read subtracts zero.
                numberOfBytesAvailable.value = numberOfBytesAvailable.value - fileData.size.toUInt()
                if (fileData.isNotEmpty()) {
                    receivedByteCount += fileData.size
                    OkioTransferLogger.logger.debug("Delivering ${fileData.size} bytes to handler.")
                    byteArrayHandler(fileData)
                }
                delay(10)
            }
        } while (true)
    }


}
