package com.evrinor.memento.client.compose.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evrinor.memento.client.compose.ui.util.LoadingMementoAnimation

/**
 * Drawn while the splash token is on top of the back stack: the turning logo in the middle.
 */
@Composable
fun SplashScreenComposable() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        LoadingMementoAnimation()
    }
}
