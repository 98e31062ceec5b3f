/*
 * Offers a debug button that calls a swappable global action, plus a draggable test row of
 * alternating text and image items. setDebugAction installs an action that, on each click,
 * launches a coroutine to look up the identity server, challenge and verify it, and log the
 * result.
 */
package com.evrinor.memento.client.compose.screens

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.common.usecase.identity.ServerIdentityUseCase
import com.evrinor.utils.logging.LoggerFactory
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.kodein.di.DI
import org.kodein.di.instance

/**
 * Stays a no-op until setDebugAction replaces it, so clicks before that call do nothing.
 */
var debugAction: () -> Unit = {

}

fun setDebugAction(di: DI) {
    val logger = LoggerFactory.createLogger("Debug action setter")
    // Both dependencies are lazy delegates, so the DI lookup happens on first use inside the
    // launched coroutine, not here.
    val getServerIdentityUseCase: ServerIdentityUseCase.ClientGetServerIdentityChainUseCase by di.instance()
    val serverManagement: KnownServerManagement by di.instance()
    debugAction = {
        GlobalScope.launch {
            val identityServer = serverManagement.getIdentityServer()
            // Only the first component of the returned value is used as the server URL.
            val serverUrl = identityServer.first
            val identity = getServerIdentityUseCase.challengeAndVerify(serverUrl)
            logger.debug(identity.toString())
        }
    }
}

@Composable
internal fun debugButton() {
    Button(onClick = {
        debugAction()
    }) {
        Text("Debug")
    }
}


@Composable
internal fun DebugScrollableState() {
    val scrollState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Drag deltas are negated before scrolling so the content follows the finger; scrollBy
    // suspends, so each delta gets its own coroutine.
    val state = rememberDraggableState { delta ->
        coroutineScope.launch {
            scrollState.scrollBy(-delta)
        }
    }
    LazyRow(
        modifier = Modifier.draggable(state, orientation = Orientation.Horizontal),
        state = scrollState,
    ) {
        // Even indices show text and odd ones an image, so 100 items give 50 of each; each image
        // item gets fresh random identifiers whenever it is composed.
        items(100) { index ->
            if (index % 2 == 0) {
                Text(
                    "No images here"
                )
            } else {
                MementoImage(
                    imageLocation = ImageLocation(
                        localImportSourceUrl = PlatformUrl("."),
                        remotePath = "/asdf",
                        serverUrl = PlatformUrl("ws://127.0.0.1:8151/ws"),
                        isRemote = true
                    ),
                    imageIdentifier = ImageIdentifier(
                        fullMd5 = getRandomPlatformString(),
                        sample1024thRandomV1 = getRandomPlatformString()
                    ),
                    modificator = Modifier
                        .size(256.dp)
                )
            }
        }

    }
}
