package com.evrinor.common.client.compose.util

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.compositionLocalOf

/**
 * The space that the keyboard, the navigation bar and the status bar take from the window. A
 * desktop window has none of them, so the default is zero all round.
 */
data class Insets(
    val imePaddingValues: PaddingValues = PaddingValues(),
    val navigationBarPaddingValues: PaddingValues = PaddingValues(),
    val statusBarPaddingValues: PaddingValues = PaddingValues(),
)

val LocalInsets = compositionLocalOf { Insets() }
