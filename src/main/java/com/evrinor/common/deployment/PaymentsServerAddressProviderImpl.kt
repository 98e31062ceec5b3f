/*
 * Computes the payments address on each read from the currently selected environment.
 */
package com.evrinor.common.deployment

class PaymentsServerAddressProviderImpl() :
    PaymentsServerAddressProvider {
    override val paymentsServerAddress: String
        get() = getPaymentsServerAddressBasedOnEnvironment(selectedEnvironment)
}
