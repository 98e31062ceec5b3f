/*
 * Cancels the job held in the shared reference when its disposable effect is disposed; null skips
 * cancelling.
 */
package com.evrinor.memento.client.compose.screens.settings.subscreens

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class CheckerJobDisposer(private val checkerJob: Ref.ObjectRef<Job?>) : DisposableEffectResult {
    override fun dispose() {
        checkerJob.element?.cancel()
    }
}
