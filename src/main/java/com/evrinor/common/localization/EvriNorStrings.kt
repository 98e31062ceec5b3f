package com.evrinor.common.localization

/**
 * The strings shared by every area, each set resolved for the current global locale.
 */
object EvriNorStrings {
    val commonStrings: CommonStrings by CommonStringsDelegateProvider
    val commonExceptionStrings: CommonExceptionStrings by CommonExceptionStringsDelegateProvider
    val evriNorDrawablesStrings: EvriNorDrawablesStrings by EvriNorDrawablesStringsDelegateProvider
    val progressCardStrings: ProgressCardStrings by ProgressCardStringsDelegateProvider

    /**
     * Defaults here are the English texts; each locale subclass overrides only what it translates.
     */
    abstract class CommonStrings : LocalizationDefinitions {
        open val ok: String = "OK"
        open val cancel: String = "Cancel"
        open val success: String = "Success"
        open val failure: String = "Failure"
        open val failed: String = "Failed"
        open val cancelled: String = "Cancelled"
        open val succeeded: String = "Succeeded"
        open val path: String = "Path"
    }
}
