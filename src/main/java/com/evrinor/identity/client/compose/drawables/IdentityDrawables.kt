/*
 * Collects the identity client's drawables in one object; each pairs a resource path with a lambda
 * for its text, and that lambda reads IdentityStrings only when it runs, not when the object is
 * created.
 */
package com.evrinor.identity.client.compose.drawables

import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.identity.common.localization.IdentityStrings

object IdentityDrawables {
    /**
     * The only entry whose text is a fixed literal rather than a value from IdentityStrings.
     */
    val coolCharlie = EvriNorDrawable(
        "drawable/cool_charlie.png",
        { "Charlie the Cool" }
    )

    val primaryLogo = EvriNorDrawable(
        "drawable/ic_primarylogo.xml",
        { IdentityStrings.identityDrawablesString.logo }
    )

    /**
     * Uses the same logo text as primaryLogo, though it points at a different file.
     */
    val mementoLogo = EvriNorDrawable(
        "drawable/ic_logo.xml",
        { IdentityStrings.identityDrawablesString.logo }
    )

    val questionIcon = EvriNorDrawable(
        "drawable/ic_question.xml",
        { IdentityStrings.identityDrawablesString.questionIcon }
    )

    val mementoLogoDark = EvriNorDrawable(
        "drawable/ic_logo_dark.xml",
        { IdentityStrings.identityDrawablesString.logoDark }
    )

    val arrowRightLarge = EvriNorDrawable(
        "drawable/ic_arrow_right.xml",
        { IdentityStrings.identityDrawablesString.arrowRight }
    )

    val arrowLeftLarge = EvriNorDrawable(
        "drawable/ic_arrowleft.xml",
        { IdentityStrings.identityDrawablesString.arrowLeft}
    )

    val loading = EvriNorDrawable(
        "drawable/ic_loading.xml",
        { IdentityStrings.identityDrawablesString.loading}
    )

    val exitIcon = EvriNorDrawable(
        "drawable/ic_exit.xml",
        { IdentityStrings.identityDrawablesString.exit }
    )

}
