/*
 * Cancels whatever coroutine job a shared mutable reference holds when the Compose effect is
 * disposed.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class CheckerJobDisposable(private val checkerJob: Ref.ObjectRef<Job?>) : DisposableEffectResult {

    override fun dispose() {
        // The reference is read at dispose time, so the latest assigned job is cancelled; null
        // skips cancellation.
        checkerJob.element?.cancel()
    }
}
