/*
 * Shares one mutable progress card state through the Compose tree; readers get it from the
 * extractor, and writes to it recompose those readers.
 */
package com.evrinor.common.client.compose.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf

object OverlayProviders {

    data class ProgressCardState(
        val show: Boolean = false
    )

    /**
     * Without a provider above the reader, reads fall back to a default state whose show is false.
     */
    val progressCardStateProvider: ProvidableCompositionLocal<MutableState<ProgressCardState>> =
        compositionLocalOf { mutableStateOf(ProgressCardState()) }

    @Composable
    fun progressCardStateExtractor(): MutableState<ProgressCardState> = progressCardStateProvider.current
}
