package com.evrinor.memento.common.components

import java.io.FileInputStream

suspend fun skipBeforeRead(inputStream: FileInputStream, startByte: Long) {
    // Throws EOFException if the file is shorter than startByte.
    inputStream.skipNBytes(startByte)
}
