/*
 * Describes an operation's display text, icons, progress and start time, with optional cancel and
 * pause controls. Only the type description and icon, description, notification content and
 * timeStarted must be implemented; the other members default to null, false or empty bodies.
 */
package com.evrinor.common.statemachine

import com.evrinor.common.ui.EvriNorDrawable
import kotlinx.datetime.Instant

interface OperationDescription {
    fun transferSize(): String? = null

    fun underProgressContent(): String? = null

    fun operationTypeDescription(): String
    fun operationTypeIcon(): EvriNorDrawable

    fun currentProgress(): Int? = null

    fun description(): String
    fun notificationContent(): String

    fun descriptionIcon(): EvriNorDrawable? = null

    val timeStarted: Instant

    /**
     * Return whether this operation description should be shown to the user.
     */
    fun showToUser(): Boolean = true

    //Cancel
    fun isCancellable(): Boolean = false

    /**
     * Has an empty body by default, like pause and resume, so calling it does nothing unless
     * overridden.
     */
    fun cancel() {

    }

    //Pause

    fun isPaused() = false
    fun isPausing() = false

    fun isPausable() = false

    fun isUserPaused() = false

    fun pause() {

    }

    fun resume() {

    }
}
