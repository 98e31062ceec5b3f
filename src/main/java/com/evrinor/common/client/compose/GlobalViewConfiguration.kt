package com.evrinor.common.client.compose

import androidx.compose.ui.unit.Dp

/**
 * The constructor is private, so code outside this class cannot create instances directly.
 */
data class GlobalViewConfiguration private constructor(
    val windowHeight: Dp,
    val windowWidth: Dp,
    val largeScreen: Boolean
)
