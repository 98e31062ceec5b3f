/*
 * Records an uncaught window exception in the caller's shared state, asks the window to close by
 * dispatching a closing event, then rethrows it.
 */
import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory

import java.awt.Window
import java.awt.event.WindowEvent

@OptIn(ExperimentalComposeUiApi::class)
class ExceptionHandlerFactory(private val lastError: MutableState<Throwable?>) : WindowExceptionHandlerFactory {
    override fun exceptionHandler(window: Window) = WindowExceptionHandler{ throwable ->
        lastError.value = throwable
        window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING))
        // Rethrown after closing, so the failure still propagates instead of being swallowed.
        throw throwable
    }
}
