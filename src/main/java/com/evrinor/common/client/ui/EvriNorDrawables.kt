/*
 * Holds a fixed set of drawables, each pairing a resource path with a lambda that supplies its
 * description text. All top-level properties are built together the first time the object is
 * touched. Only the paths are fixed at that point.
 */
package com.evrinor.common.client.ui

import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.ui.EvriNorDrawable

object EvriNorDrawables {

    /**
     * Descriptions are lambdas, so each text is read from EvriNorStrings whenever the lambda runs,
     * not fixed when this object is initialized.
     */
    val operationsIcon = EvriNorDrawable("drawable/ic_running.xml") { EvriNorStrings.evriNorDrawablesStrings.operationsIcon }

    val successIcon = EvriNorDrawable("drawable/ic_success.xml") { EvriNorStrings.evriNorDrawablesStrings.success }

    /**
     * The error icon's description reads the failure string, not one named error.
     */
    val errorIcon = EvriNorDrawable("drawable/ic_error.xml") { EvriNorStrings.evriNorDrawablesStrings.failure }

    val informationIcon = EvriNorDrawable("drawable/ic_information.xml") { EvriNorStrings.evriNorDrawablesStrings.information }

    val exitIcon = EvriNorDrawable("drawable/ic_exit.xml") { EvriNorStrings.evriNorDrawablesStrings.exit }

    val pauseIcon = EvriNorDrawable("drawable/pause.xml") { EvriNorStrings.evriNorDrawablesStrings.pause }

    val resumeIcon = EvriNorDrawable("drawable/play.xml") { EvriNorStrings.evriNorDrawablesStrings.resume }

    /**
     * The description lambda returns an empty string instead of a localized text, as it also does
     * for backgroundCloud.
     */
    val lockIcon = EvriNorDrawable("drawable/ic_userpassword.xml") { "" }

    val backgroundCloud = EvriNorDrawable("drawable/ic_cloudslice.xml") { "" }

    val baselineHelpOutline = EvriNorDrawable("drawable/ic_help_outline.xml") { EvriNorStrings.evriNorDrawablesStrings.help }

    val qrCodeScanner = EvriNorDrawable("drawable/ic_qr_code_scanner.xml") { EvriNorStrings.evriNorDrawablesStrings.qrCodeScanner }

    val lightning = EvriNorDrawable("drawable/ic_lightning.xml") { EvriNorStrings.evriNorDrawablesStrings.lightning }

    /**
     * As a nested object, this is initialized on its own first access, separately from the outer
     * object.
     */
    object Notification {
        /**
         * The lambda returns null here, so EvriNorDrawable must accept a nullable description.
         */
        val notificationStartPart = EvriNorDrawable("drawable/notification_start_part.xml") { null }
    }

}
