/*
 * Two interfaces expose the identity and memento server addresses. Each implementation computes
 * its address from selectedEnvironment on every read, so a changed environment shows at the next
 * access.
 */
package com.evrinor.common.deployment

interface IdentityServerAddressProvider {
    val identityServerAddress: String
}

class IdentityServerAddressProviderImpl : IdentityServerAddressProvider {
    override val identityServerAddress: String
        get() = getIdentityServerAddressBasedOnEnvironment(selectedEnvironment)
}

interface MementoServerAddressProvider {
    val mementoServerAddress: String
}

class MementoServerAddressProviderImpl : MementoServerAddressProvider {
    override val mementoServerAddress: String
        get() = getMementoServerAddressBasedOnEnvironment(selectedEnvironment)
}
