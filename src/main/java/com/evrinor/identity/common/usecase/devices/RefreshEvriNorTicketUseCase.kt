/*
 * Defines a ticket-refresh contract in which the client call suspends and the server call returns
 * directly, both taking the requesting Device and returning a Device, plus a sealed, serializable
 * set of failures that both sides share.
 */
package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.UseCaseException
import com.evrinor.common.model.crypto.Device
import kotlinx.serialization.Serializable

public object RefreshEvriNorTicketUseCase : UseCase {
    /**
     * Because it is sealed, the four subclasses below form a closed set that a when expression can
     * cover exhaustively.
     */
    @Serializable
    public sealed class RefreshEvriNorTicketUseCaseExceptions(override val message: String): UseCaseException()

    @Serializable
    public class UserDoesntExist: RefreshEvriNorTicketUseCaseExceptions("User doesnt exist")
    @Serializable
    public class UserBanned: RefreshEvriNorTicketUseCaseExceptions("User locked or banned")
    /**
     * This has the same message as UserBanned, so callers must tell the two apart by type.
     */
    @Serializable
    public class UserLocked: RefreshEvriNorTicketUseCaseExceptions("User locked or banned")
    @Serializable
    public class StoredDeviceMismatchException: RefreshEvriNorTicketUseCaseExceptions("Stored device mismatch")

    public interface RefreshEvriNorTicketUseCaseClient: ClientUseCase {
        public suspend fun requestNewEvriNorTicket(requestorDevice: Device): Device
    }

    public interface RefreshEvriNorTicketUseCaseServer: ServerUseCase {
        public fun issueNewEvriNorTicket(requestorDevice: Device): Device
    }
}
