/*
 * Keeps a list of composable sub-screens and renders each one in list order; the list currently
 * holds one entry, which calls TreansactionsScreen.
 */
package com.evrinor.common.client.compose.screens.experimental

import androidx.compose.runtime.Composable

object ExperimentalScreenObject {
    val experimentalSubScreens = listOf<@Composable () -> Unit>(
        {
            TreansactionsScreen()
        }
    )
}

@Composable
fun ExperimentalScreen() {
    ExperimentalScreenObject.experimentalSubScreens.forEach {
        it()
    }
}
