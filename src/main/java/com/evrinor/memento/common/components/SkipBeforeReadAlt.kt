package com.evrinor.memento.common.components

import java.io.FileInputStream

suspend fun skipBeforeReadAlt(inputStream: FileInputStream, startByte: Long) {
    // Throws EOFException if the file is shorter than startByte.
    inputStream.skipNBytes(startByte)
}
