package com.evrinor.memento.client.compose.screens.file_browser.thumbnail

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

import com.evrinor.memento.client.compose.ui.util.LoadingMementoAnimation

/**
 * A stable class which holds on to the singleton keys provided via [ComposableLambda] for Compose.
 */
object ComposableSingletonsThumbnail {

  /**
   * Placeholder shown while the thumbnail image loads: a 24 dp loading animation.
   */
  internal val `lambda-1`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    LoadingMementoAnimation(24.dp)
  }
}
