/*
 * Default English notification texts for file transfers. Every property is open, so a locale
 * subclass can replace any of them.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

abstract class MementoNotificationsStrings : LocalizationDefinitions {
    open val fileTransferTitle: String = "Memento is transferring files"
    open val fileTransferContent: String = "Transfer in progress."
    open val positive: String = "Ok"
    open val negative: String = "Cancel"
}
