/*
 * An in-memory byte pipe: writers append to one shared okio Buffer through a buffered sink, and
 * readers take from the same Buffer through a buffered source. mutex guards every buffer access.
 * sizeLockMutex lets only one writer at a time wait for room before it takes mutex.
 * numberOfBytesAvailable counts buffered bytes: writes add to it, reads subtract from it, and
 * writers stall while it is above MAX_BUFFER_SIZE. close marks the writer finished so
 * handleBytesReceived can stop on an empty read, and cancelTransfer ends both read loops.
 */
package com.evrinor.memento.common.util

import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.logging.simpleClassNameOrDefault
import java.io.EOFException
import kotlin.random.Random
import kotlin.random.nextULong
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Clock
import okio.Sink
import okio.Source
import okio.buffer

//TODO: Zero copy. This should be implemented by usage of okio buffered channels or something else, not memcpy.
class OkioTransferChannel(
    val debugFilePath: String = "",
) : OkioTransferSink, OkioTransferSource, HasCoroutineScope {

    val id = Random.nextULong()

    /**
     * Both wrappers below sit over this one Buffer, so bytes flushed through sink become readable
     * through source.
     */
    private val buffer = okio.Buffer()
    private val source = (buffer as Source).buffer()
    private val sink = (buffer as Sink).buffer()

    private val job = SupervisorJob()

    override val mutex = Mutex()

    /**
     * Writers queue here while they wait for room. They take mutex only after the wait, so the
     * reader can still lock mutex and drain in the meantime.
     */
    private val sizeLockMutex = Mutex()

    /**
     * Bytes flushed but not yet read. It is changed only while mutex is held, but writers poll it
     * without mutex.
     */
    private val numberOfBytesAvailable = atomic(0UL)

    /**
     * Set by cancelTransfer and checked at the top of each iteration of both read loops.
     */
    private var cancelTransfer = false

    private val writerClosed = atomic(false)
    /**
     * Each access builds a new scope, but all of them share job, so cancelling job reaches
     * coroutines launched through any of them.
     */
    override val coroutineScope: CoroutineScope
        get() = CoroutineScope(Dispatchers.Unconfined + job)

    suspend override fun writeData(data: ByteArray) {
        sizeLockMutex.lock()
        // Wait until the reader has drained the buffer below the limit
        while (numberOfBytesAvailable.value > MAX_BUFFER_SIZE) {
            delay(10)
        }
        mutex.lock()
        sizeLockMutex.unlock()

        // The flush moves the bytes from the sink's own segment into the shared Buffer, where
        // source can see them. The limit check ignores data.size, so with 9,999,000 bytes buffered
        // a 5,000-byte write still goes through and leaves 10,004,000.
        sink.write(data)
        sink.flush()
        numberOfBytesAvailable.value = numberOfBytesAvailable.value + data.size.toULong()
        mutex.unlock()
    }

    suspend override fun writeData(data: ByteArray, offset: Int, size: Int) {
        sizeLockMutex.lock()
        // Wait until the reader has drained the buffer below the limit
        while (numberOfBytesAvailable.value > MAX_BUFFER_SIZE) {
            delay(10)
        }
        mutex.lock()
        sizeLockMutex.unlock()

        sink.write(data, offset, size)
        sink.flush()
        numberOfBytesAvailable.value = numberOfBytesAvailable.value + size.toULong()
        mutex.unlock()

    }

    override fun close() {
        // The flag is set only after close has flushed, so a reader that sees it true knows all
        // written bytes are already in the Buffer.
        sink.close()
        writerClosed.value = true
    }

    override suspend fun handleBytesReceived(
        fileSize: ULong,
        byteArrayHandler: suspend (ByteArray) -> Unit
    ) {
        val logger = LoggerFactory.createLogger(OkioTransferSource::class.simpleClassNameOrDefault("OkioBufferSource"))
        try {
            var receivedByteCount = 0UL
            logger.debug("starting channel transfer $debugFilePath")
            // Stops when the count matches fileSize exactly, on cancellation, or once the writer
            // has closed and the buffer is drained.
            while (receivedByteCount != fileSize && !cancelTransfer) {
                mutex.lock()
                // The flag is read before the read. If it was true and the read comes back empty,
                // the stream has ended; if it was false, an empty read only means waiting.
                val closedBeforeRead = writerClosed.value

                // With no argument this drains everything buffered, so one pass may deliver
                // several writes joined together.
                val fileData = source.readByteArray()

                numberOfBytesAvailable.value = numberOfBytesAvailable.value - fileData.size.toULong()
                mutex.unlock()

                if (closedBeforeRead && fileData.isEmpty()) {
                    break
                }

                if (fileData.isNotEmpty()) {
                    logger.debug("${id} ${debugFilePath} cancelTransfer ${cancelTransfer}")
                    logger.debug("${id} ${debugFilePath} receivedByteCount ${receivedByteCount.toString()}")
                    logger.debug("${id} ${debugFilePath} fileSize ${fileSize.toString()}")
                    logger.debug("okiosource read $debugFilePath ${fileData.size}")
                    receivedByteCount += fileData.size.toULong()
                    byteArrayHandler.invoke(fileData)
                }

                delay(10)
                // For example, with fileSize 100, reads of 60 and then 50 give 110, which skips
                // the != exit of the loop and lands here.
                if (receivedByteCount > fileSize) {
                    logger.error("Received more bytes than expected.")
                    throw RuntimeException("Received more bytes than expected. Received $receivedByteCount, expected $fileSize")
                }
            }
            logger.debug("ending channel transfer $debugFilePath")
        } catch (exception: Exception) {
            logger.debug("channel transfer caught exception $exception")
            exception.printStackTrace()
            if (exception is EOFException) {
                logger.debug("EOF")
            }
            else {
                throw exception
            }
        }
    }

    /**
     * Polls every 100 ms until exactly numberOfBytes are buffered, then returns them in one array.
     */
    override suspend fun blockingReadByteArray(numberOfBytes: ULong): ByteArray {
        var enoughData = false
        var lastFileSizeConfirmation = Clock.System.now()
        while (!enoughData && !cancelTransfer) {
            mutex.lock()
            try {
                if (numberOfBytes > Long.MAX_VALUE.toULong()) {
                    throw RuntimeException("Unsupported size")
                }
                source.require(numberOfBytes.toLong())
                enoughData = true
            } catch (_: EOFException) {
                // Limits the wait message to roughly one every 4 seconds.
                if (Clock.System.now() > lastFileSizeConfirmation + 4.seconds) {
                    OkioTransferLogger.logger.debug(
                        "Waiting for more data $debugFilePath. Requiring $numberOfBytes"
                    )
                    lastFileSizeConfirmation = Clock.System.now()
                }
                mutex.unlock()
                delay(100)
            }
        }

        // Reached only after cancellation, and by then mutex is not held by this call.
        if (!enoughData) {
            throw EOFException("Transfer cancelled before $numberOfBytes bytes were available")
        }
        val fileData = source.readByteArray(numberOfBytes.toLong())
        numberOfBytesAvailable.value = numberOfBytesAvailable.value - fileData.size.toULong()
        // After a successful require the lock is still held from the loop.
        if (mutex.isLocked) {
            mutex.unlock()
        }
        return fileData
    }

    override fun cancelTransfer() {
        OkioTransferLogger.logger.warn("Transfer cancelled!")
        // Writers are not affected; only the read loops check this, at their next pass.
        cancelTransfer = true
    }

    companion object {
        // Number of buffered bytes above which writers wait for the reader
        val MAX_BUFFER_SIZE: ULong = 10000000u
    }

}
