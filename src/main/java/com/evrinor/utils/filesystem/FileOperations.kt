/*
 * Reads and writes whole files through an injected Okio FileSystem, so a real or in-memory file
 * system can be passed in. Reads gather all bytes into a Buffer before converting them, and writes
 * stage content in a Buffer and send it to the sink in one call. Each method opens and closes its
 * own source or sink, so no state is kept between calls.
 */
package com.evrinor.utils.filesystem

import okio.Buffer
import okio.FileSystem
import okio.Path
import kotlin.text.decodeToString
import kotlin.text.encodeToByteArray

class FileOperations(private val fileSystem: FileSystem) {
    fun readFile(path: Path) : UByteArray {
        val file = fileSystem.source(path)
        val metadata = fileSystem.metadata(path)
        val buffer = Buffer()
        // A single read may return fewer bytes than requested, so keep reading until the file is consumed
        var remaining = metadata.size!!
        while (remaining > 0) {
            val read = file.read(buffer, remaining)
            // A result of -1 means the file ended before the metadata size, so the loop stops
            // instead of spinning.
            if (read == -1L) break
            remaining -= read
        }
        file.close()
        // asUByteArray reinterprets the same bytes as unsigned, without copying.
        return buffer.readByteArray().asUByteArray()
    }

    fun writeFile(path: Path, content: UByteArray) {
        val file = fileSystem.sink(path)
        val buffer = Buffer()
        buffer.write(content.asByteArray())
        buffer.flush()
        file.write(buffer, buffer.size)
        file.flush()
        file.close()
    }

    fun writeFile(path: Path, content: String) {
        val file = fileSystem.sink(path)
        val buffer = Buffer()
        // encodeToByteArray encodes the string as UTF-8.
        buffer.write(content.encodeToByteArray())
        buffer.flush()
        file.write(buffer, buffer.size)
        file.flush()
        file.close()
    }

    fun readFileAsString(path: Path) : String {
        val file = fileSystem.source(path)
        val metadata = fileSystem.metadata(path)
        val buffer = Buffer()

        // A single read may return fewer bytes than requested, so keep reading until the file is consumed
        var remaining = metadata.size!!
        while (remaining > 0) {
            val read = file.read(buffer, remaining)
            if (read == -1L) break
            remaining -= read
        }
        file.close()
        // Decodes the bytes as UTF-8.
        return buffer.readByteArray().decodeToString()
    }

}
