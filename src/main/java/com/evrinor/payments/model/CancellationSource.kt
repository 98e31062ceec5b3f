/*
 * Describes where a cancellation came from as a serializable sealed hierarchy, so each value is
 * exactly one of four cases, each carrying its own reason type.
 */
package com.evrinor.payments.model

import com.evrinor.common.model.user.PrivilegedUserId
import kotlinx.serialization.Serializable

@Serializable
public sealed interface CancellationSource {
    @Serializable
    public data class User(val reason: UserCancellationReason) : CancellationSource

    @Serializable
    public data class System(val reason: SystemCancellationReason) : CancellationSource

    @Serializable
    public data class Merchant(val reason: MerchantCancellationReason) : CancellationSource


    /**
     * Only Admin records who acted, and it holds both a free-text reason and a typed
     * cancellationReason.
     */
    @Serializable
    public data class Admin(val adminId: PrivilegedUserId, val reason: String, val cancellationReason: AdminCancellationReason) : CancellationSource
}
