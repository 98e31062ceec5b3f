/*
 * Turns a string into a Compose ImageBitmap of its QR code by way of an AWT image.
 */
package com.evrinor.identity.client.compose

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.evrinor.common.client.compose.EvriNorColors
import io.github.g0dkar.qrcode.QRCode
import java.awt.image.BufferedImage

fun StringToQRCodeImageBitmap(content: String, size: UInt): ImageBitmap {
    // A fixed prefix is encoded ahead of the content, and size sets the pixels per cell, not the
    // image width.
    val qrCodeRenderer = QRCode("MEM-${content}")
        .render(cellSize = size.toInt(), brightColor = EvriNorColors.Primary100.hexInt)

    return (qrCodeRenderer.nativeImage() as BufferedImage)
        .toComposeImageBitmap()
}
