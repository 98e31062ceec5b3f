/*
 * US English locale, registered through the annotation, that keeps every default text unchanged.
 */
package com.evrinor.memento.common.localization

import com.evrinor.annotations.LocalizedStringImplementation

@LocalizedStringImplementation("en_US")
object MementoNotificationsStringsEnUs : MementoNotificationsStrings()
