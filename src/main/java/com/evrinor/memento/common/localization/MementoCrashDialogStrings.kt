package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

/**
 * The dialog shown after mementō stopped because of an error.
 */
abstract class MementoCrashDialogStrings : LocalizationDefinitions {
    open val title = "mementō stopped"
    open val text = "mementō stopped because of an unexpected error. You can send us a report of it, so we can fix it."
    open fun sendReport() = "Send report"
    open fun ignore() = "Close"
}
