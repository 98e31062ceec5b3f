/*
 * Read-only source of the payments server address, bound as a DI singleton.
 */
package com.evrinor.common.deployment

interface PaymentsServerAddressProvider {
    val paymentsServerAddress: String
}
