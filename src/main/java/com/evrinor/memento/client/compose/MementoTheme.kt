/*
 * Supplies the app's Material theme: a fixed light palette built from MementoColors, a typography
 * chosen by platform, and an invoke operator so that `MementoTheme { ... }` wraps any composable
 * content. The typography first sets the shared EvriNorTextStyles font and only then reads its
 * styles. On the web this font is the default family; on other platforms it is Barlow. On Android
 * the themed content is also padded by the keyboard (IME) insets.
 */
package com.evrinor.memento.client.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.client.compose.barlowFontFamily
import com.evrinor.common.client.compose.platformName
import com.evrinor.common.client.compose.util.LocalInsets
import com.evrinor.memento.common.ui.MementoColors
import com.evrinor.utils.Platform
import com.evrinor.utils.PlatformInformation
import com.evrinor.utils.logging.LoggerFactory

object MementoTheme {

    /**
     * Named after the object's simple name; in this code it only logs the Android insets.
     */
    val logger = LoggerFactory.createLogger(MementoTheme::class.simpleName!!)

    /**
     * Built once when the object is initialised and shared by every composition. The on-colors are
     * Shade100 over the dark primary, secondary and error colors, and Shade900 over the light
     * background and surface.
     */
    val colors = Colors(
        primary = MementoColors.Primary800.composeColor(),
        primaryVariant = MementoColors.Primary900.composeColor(),
        secondary = MementoColors.Primary500.composeColor(),
        secondaryVariant = MementoColors.Primary600.composeColor(),
        background = MementoColors.Shade200.composeColor(),
        surface = MementoColors.Shade100.composeColor(),
        error = MementoColors.Error700.composeColor(),
        onPrimary = MementoColors.Shade100.composeColor(),
        onSecondary = MementoColors.Shade100.composeColor(),
        onBackground = MementoColors.Shade900.composeColor(),
        onSurface = MementoColors.Shade900.composeColor(),
        onError = MementoColors.Shade100.composeColor(),
        isLight = true,
    )

    /**
     * Called on every composition of invoke and builds a new Typography each time. Styles it does
     * not pass, such as h2 and h6, keep Material's defaults.
     */
    @Composable
    fun typography(): Typography {

        val typography = when (PlatformInformation.currentPlatform) {
            Platform.WEB -> {
                // The shared evrinorFont is set before the EvriNorTextStyles below are read. This
                // side effect runs again on every recomposition.
                EvriNorTextStyles.evrinorFont = FontFamily.Default
                Typography(
                    defaultFontFamily = FontFamily.Default,
                    h1 = EvriNorTextStyles.h1,
                    h3 = EvriNorTextStyles.h3,
                    h4 = EvriNorTextStyles.h4,
                    h5 = EvriNorTextStyles.h5,
                    body1 = EvriNorTextStyles.body,
                    body2 = EvriNorTextStyles.body,
                    button = EvriNorTextStyles.body)
            }
            else -> {
                // Same order as the web branch: the shared font is set before the styles are read.
                // barlowFontFamily() is called once here and again for defaultFontFamily.
                EvriNorTextStyles.evrinorFont = barlowFontFamily()
                Typography(
                    defaultFontFamily = barlowFontFamily(),
                    h1 = EvriNorTextStyles.h1,
                    h3 = EvriNorTextStyles.h3,
                    h4 = EvriNorTextStyles.h4,
                    h5 = EvriNorTextStyles.h5,
                    body1 = EvriNorTextStyles.body,
                    body2 = EvriNorTextStyles.body,
                    button = EvriNorTextStyles.body)
            }

        }
        return typography
    }

    @Composable
    operator fun invoke(content: @Composable () -> Unit) {
        // Matches platformName against the exact string "Android". Any other value takes the
        // unpadded branch.
        if (platformName == "Android") {
            // Read inside composition, so this value, and the debug log after it, are refreshed on
            // each recomposition.
            val insets = LocalInsets.current
            logger.debug("Insets: $insets")

            // Keep the content clear of the on-screen keyboard
            Box(
                modifier = Modifier.fillMaxSize()
                    .padding(insets.imePaddingValues),
                contentAlignment = Alignment.TopStart
            ) {
                // The theme sits inside the padded Box, so the content is laid out within the area
                // the keyboard leaves free.
                MaterialTheme(colors, typography(), content = content)
            }

        } else {
            MaterialTheme(colors, typography(), content = content)
        }
    }

}
