/*
 * Maps progress states and a light background onto palette entries, pairing each strong shade with
 * its pale counterpart.
 */
package com.evrinor.common.client.compose

object ExtendedMaterialColors {
    val progressError: EvriNorColors = EvriNorColors.Error500

    val progressErrorBackground: EvriNorColors = EvriNorColors.Error100

    val progressRunning: EvriNorColors = EvriNorColors.Success500

    val progressRunningBackground: EvriNorColors = EvriNorColors.Success100

    val lightPrimaryBackground: EvriNorColors = EvriNorColors.Primary100


}
