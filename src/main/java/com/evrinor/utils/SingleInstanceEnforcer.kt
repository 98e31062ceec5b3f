/*
 * Detects a second running copy of an app by locking a pid file named after the app and flavour in
 * the app's config folder. The file counts as held by another instance if another process holds
 * its lock, or if the pid stored in it belongs to a live process whose command is unknown or
 * contains "mement". Otherwise this process claims the file, writes its own pid into it, and
 * registers a shutdown hook that releases the lock and deletes the file.
 */
package com.evrinor.utils

import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory

import java.io.EOFException
import java.io.File
import java.io.RandomAccessFile

import kotlin.jvm.optionals.getOrNull

object SingleInstanceEnforcer {
    val logger: Logger = LoggerFactory.createLogger("SingleInstanceEnforcer")
    /**
     * Returns true if app is already running, false if it is not.
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun isAppAlreadyRunning(flavour: String, appName: String): Boolean {
        val mementoConfigFolder = ConfigUtil.getConfigFolder(appName)
        val fileToLock = File(mementoConfigFolder, "$appName-$flavour.pid")
        val fileExists = fileToLock.exists()
        // On a false result the file and its lock stay open until the shutdown hook runs.
        val randomAccessFile = RandomAccessFile(fileToLock, "rws")
        // tryLock returns null without blocking when another process holds the lock.
        val fileLock = randomAccessFile.channel.tryLock()
        val currentPid = ProcessHandle.current().pid()
        return if (fileExists) {
            if (fileLock == null) {
                randomAccessFile.close()
                true
            } else {
                try {
                    val oldPid = randomAccessFile.readLong()
                    val processFromProcessList = ProcessHandle.of(oldPid)
                    val process = processFromProcessList.getOrNull()

                    // A missing command makes the safe-call chain yield null, and null == true is
                    // false, so a live process with an unknown command counts as running.
                    if (process == null || !process.isAlive() || (process.info().command().getOrNull()?.contains("mement")?.not() == true)) {
                        logger.debug("File exists but process doesn't.")
                        logger.debug("Process exists ${process == null}")
                        logger.debug("Is alive ${process?.isAlive()?.not()}")
                        logger.debug("Command ${process?.info()?.command()?.getOrNull()}")
                        Runtime.getRuntime().addShutdownHook(object : Thread() {
                            override fun run() {
                                fileLock.release()
                                randomAccessFile.close()
                                fileToLock.delete()
                            }
                        })
                        // setLength(0) also moves the file pointer from 8, after readLong, back to
                        // 0, so writeLong stores exactly the eight bytes of the current pid at the
                        // start of the file.
                        randomAccessFile.setLength(0L)
                        randomAccessFile.writeLong(currentPid)
                        false
                    } else {
                        logger.debug("Process exists. $oldPid and it alive: ${process.isAlive()} command: ${process.info().command().getOrNull()}")
                        true
                    }

                } catch (exception: EOFException) {
                    // A file shorter than eight bytes cannot yield a pid, so it is treated as
                    // stale and claimed.
                    Runtime.getRuntime().addShutdownHook(object : Thread() {
                        override fun run() {
                            fileLock.release()
                            randomAccessFile.close()
                            fileToLock.delete()
                        }
                    })
                    randomAccessFile.setLength(0L)
                    randomAccessFile.writeLong(currentPid)
                    false
                }
            }
        } else {
            Runtime.getRuntime().addShutdownHook(object : Thread() {
                override fun run() {
                    // The ?. is needed because this branch never checks whether tryLock returned
                    // null.
                    fileLock?.release()
                    randomAccessFile.close()
                    fileToLock.delete()
                }
            })
            randomAccessFile.setLength(0L)
            randomAccessFile.writeLong(currentPid)
            false
        }
    }

}
