/*
 * Implementations expose composable overlays, each keyed by a string name.
 */
package com.evrinor.common.client.ui

import androidx.compose.runtime.Composable

interface HasOverlay {
    val overlayMap: Map<String, @Composable () -> Unit>
}
