/*
 * Holds the default English texts for the account and subscription screens. Fixed labels are open
 * properties. Texts that need a runtime value are open functions that build the string on each
 * call. A locale subclass overrides only what it translates.
 */
package com.evrinor.memento.common.localization

import com.evrinor.common.localization.LocalizationDefinitions

abstract class AccountManagementStrings : LocalizationDefinitions {
    open val title = "Manage account"
    open val aboutText = "Here you can manage your account."
    open val yourEmail = "This is the email connected to your account: "
    open val loadingEmail = "Loading"
    open val accountEmail = "Account E-Mail"
    open val paymentPlans = "Payment plans"
    open val loggedInWith = "Logged in with"
    open val individualPlan = "Individual plan"
    open val failedGettingEmail = "Error!"
    open val deleteAccount = "Delete account"
    open val deleteAccountConfirmationTitle = "Delete account"
    open val free = "Free"
    open val doneWithMemento = "Done with mementō for good?"

    open val personal = "Personal"
    open val professional = "Professional"
    open val remoteSearch = "remote storage search"
    open val remoteStorage = "remote storage"
    open val description = "Manage subscriptions"
    open val pricesDescription = "* price is without taxes"
    /**
     * The trailing asterisk on both prices points to the footnote in pricesDescription, so a
     * translation should keep the two marks paired.
     */
    open val personalPrice = "3,99€*"
    open val professionalPrice = "7,99€*"
    /**
     * The three plan lines use the same separator layout so they line up when shown together, for
     * example 1, 2 and 8 remote storages.
     */
    open val freePlan = "1 remote storage  |  1 device  |  remote storage search"
    open val personalPlan = "2 remote storages  |  2 devices to sync  |  remote storage search"
    open val professionalPlan = "8 remote storages  |  4 devices to sync  |  remote storage search"
    /**
     * The newline, space, newline sequence inserts a blank line before the IMPORTANT notice.
     */
    open val deleteAccountConfirmation = "Are you sure you want to delete your account? All data on Example Labs servers will be irretrievably deleted, and you will be logged out on all registered devices.\n \n IMPORTANT: Please make sure you have cancelled all your subscriptions before deleting your account"
    open val subscriptionSuspended: String = "Your subscription is currently suspended."

    /**
     * The tier name is placed in the text as given, so the caller decides its wording and casing.
     */
    open fun yourSubscription(subscriptionName: String) = "Your subscription tier is: $subscriptionName"
    open fun pleaseManageIn(merchantName: String) = "To manage your subscription please use a device that is using: $merchantName"

    /**
     * These three strings form one message that is meant to be read in order, betaThanks first.
     */
    open val betaThanks = "To thank you for using mementō in our early stages we have gifted you a free professional subscription until the 01.09.2024."
    open val betaThanks2 = "After said date, please choose your preferred subscription."
    open val betaThanks3 = "Thank you very much for for trusting in mementō and we hope you finally found that damn file!"
}
