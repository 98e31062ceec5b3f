package com.evrinor.memento.client.compose.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.loadImageBitmap
import java.io.File
import java.util.UUID

/** An address of the platform: a folder, a file or a server. */
data class PlatformUrl(val url: String)

/**
 * Where an image is: imported from a local source, or kept under remotePath on a server.
 */
data class ImageLocation(
    val localImportSourceUrl: PlatformUrl,
    val remotePath: String,
    val serverUrl: PlatformUrl,
    val isRemote: Boolean,
)

/** Names an image by the MD5 of its content and of a random sample of it. */
data class ImageIdentifier(
    val fullMd5: String,
    val sample1024thRandomV1: String,
)

fun getRandomPlatformString(): String = UUID.randomUUID().toString()

/**
 * Draws the image of a local import source (remotePath under the source folder); a remote image
 * needs the image server, which this program has no client for, so its box stays empty.
 */
@Composable
fun MementoImage(imageLocation: ImageLocation, imageIdentifier: ImageIdentifier, modificator: Modifier = Modifier) {
    val bitmap = remember(imageLocation, imageIdentifier) {
        File(imageLocation.localImportSourceUrl.url, imageLocation.remotePath)
            .takeIf { !imageLocation.isRemote && it.isFile }
            ?.inputStream()?.use { runCatching { loadImageBitmap(it) }.getOrNull() }
    }
    Box(modifier = modificator) {
        bitmap?.let { Image(it, imageIdentifier.fullMd5) }
    }
}
