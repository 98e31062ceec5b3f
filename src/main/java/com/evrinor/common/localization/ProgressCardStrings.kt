/*
 * Holds default labels for a progress card as open properties, so a subclass can override any
 * label while inheriting the rest.
 */
package com.evrinor.common.localization

abstract class ProgressCardStrings : LocalizationDefinitions {
    open val progressCardTitle: String = "What's going on?"
    open val removeFinishedOperations: String = "Tidy up history"
    open val verificationInProgress: String = "Checking for conflicts"
    open val pauseOperation: String = "Pause"
    open val resumeOperation: String = "Resume"
}
