package com.evrinor.memento.common.components

import java.io.File

/**
 * The local drives of this machine: one per file system root, such as "/" or "C:\".
 */
object LocalStorageDriveHelper {
    fun getAllDrives(): Set<LocalDrive> = File.listRoots().map { LocalDrive(it.absolutePath) }.toSet()
}
