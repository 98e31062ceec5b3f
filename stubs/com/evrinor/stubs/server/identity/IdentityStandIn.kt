// Stand-in for the maker's identity server (sign-in by e-mailed code, devices, tickets, exchange
// points, the user's e-mail and account). Part of the stand-in server (see StandInServer.kt): it
// keeps users, devices and exchange points in memory, e-mails connector codes to the mailbox,
// leaves the chain check of added devices and ticket signing to the first commit's Fake*Server* use
// cases and answers the device limit of the user's tier, as the memento server keeps it.
package com.evrinor.stubs.server.identity

import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.EvriNorIdentityTicket
import com.evrinor.common.model.crypto.PotentialUserId
import com.evrinor.common.model.crypto.TicketValidityAndChain
import com.evrinor.common.model.crypto.validateAndGetLastPublicKey
import com.evrinor.common.model.general.EmptyResponse
import com.evrinor.common.model.general.Transmittable
import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.common.routing.RouteEntry
import com.evrinor.common.test.testRootUniversalKeySet
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.identity.common.components.EvriNorIdentityAuthentication
import com.evrinor.identity.common.endpoints.IdentityServerEndpoints
import com.evrinor.identity.common.usecase.devices.AddDeviceRequest
import com.evrinor.identity.common.usecase.devices.AddDeviceUseCase
import com.evrinor.identity.common.usecase.devices.CreateExchangePointRequest
import com.evrinor.identity.common.usecase.devices.CreateExchangePointResponse
import com.evrinor.identity.common.usecase.devices.DeviceModificationRequest
import com.evrinor.identity.common.usecase.devices.EncryptedOnBoardingPackage
import com.evrinor.identity.common.usecase.devices.ExchangePoint
import com.evrinor.identity.common.usecase.devices.FakeServerAddDeviceUseCase
import com.evrinor.identity.common.usecase.devices.FakeServerRefreshEvriNorTicketUseCase
import com.evrinor.identity.common.usecase.devices.GetDevicesUseCase
import com.evrinor.identity.common.usecase.devices.RefreshEvriNorTicketUseCase
import com.evrinor.identity.common.usecase.devices.SupplyNewDeviceTemporaryKeysRequest
import com.evrinor.identity.common.usecase.devices.UserDeviceLimit
import com.evrinor.identity.common.usecase.devices.UserDeviceList
import com.evrinor.identity.common.usecase.registration.PasswordlessConnectorCodeRequest
import com.evrinor.identity.common.usecase.registration.PasswordlessRegistrationRequest
import com.evrinor.identity.common.usecase.registration.PasswordlessRegistrationUseCase
import com.evrinor.identity.common.usecase.users.deletion.AccountDeletionUseCase
import com.evrinor.identity.common.usecase.users.info.GetUserEmailUseCase
import com.evrinor.stubs.server.Mailbox
import com.evrinor.stubs.server.SignedReplies
import com.evrinor.stubs.server.StandInService
import com.evrinor.utils.conversion.toBase64String
import io.javalin.Javalin
import io.javalin.http.Context
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.time.Duration.Companion.minutes

/**
 * deviceLimit gives the device limit of a user's current tier.
 */
class IdentityStandIn(
    private val replies: SignedReplies,
    private val json: Json,
    private val mailbox: Mailbox,
    private val deviceLimit: (EvriNorUserId) -> UInt,
) : StandInService {
    private class User(val userId: EvriNorUserId, val email: String, val publicKey: SignaturePublicKey, val devices: MutableList<Device>)
    private class PendingCode(val email: String, val code: String, val validUntil: Instant)
    private class ExchangePointEntry(var exchangePoint: ExchangePoint, var onBoardingPackage: EncryptedOnBoardingPackage? = null)

    private val users = mutableMapOf<EvriNorUserId, User>()
    private val pendingCodes = mutableMapOf<EvriNorUserId, PendingCode>()
    private val exchangePoints = mutableMapOf<String, ExchangePointEntry>()
    private val random = SecureRandom()
    private val rootPublicKey = testRootUniversalKeySet.signatureKeyPair.publicKey
    private val addDevice = FakeServerAddDeviceUseCase()
    private val refreshTicket = FakeServerRefreshEvriNorTicketUseCase()

    private fun <T> Context.body(serializer: KSerializer<T>): T = json.decodeFromString(serializer, body())

    private fun digits(count: Int) = (1..count).joinToString("") { random.nextInt(10).toString() }

    /**
     * The user and device of a signed request; a key the server did not register is a removed device.
     */
    private fun caller(ctx: Context): Pair<User, Device> {
        val (userId, publicKey) = replies.requestSigner(ctx)
        val user = users[EvriNorUserId(userId)]
        val device = user?.devices?.find { it.publicKey == publicKey }
            ?: throw CommonServerException.DeviceRemovedBannedOrNeverExisted("Unknown device")
        return user to device
    }

    /**
     * The caller's user and the device of the path, which must be one of that user's.
     */
    private fun callerDevice(ctx: Context): Pair<User, Device> {
        val (user, _) = caller(ctx)
        if (ctx.pathParam("userId") != user.userId.id) throw AddDeviceUseCase.DeviceDoesntExist()
        return user to (user.devices.find { it.deviceId.id == ctx.pathParam("deviceId") } ?: throw AddDeviceUseCase.DeviceDoesntExist())
    }

    /**
     * The client sends the plain code; the server keeps only its hash.
     */
    private fun exchangePoint(ctx: Context): ExchangePointEntry {
        val code = ctx.pathParam(IdentityServerEndpoints.UserEndpoints.DevicesEndpoints.ExchangePointEndpoints.EXCHANGE_POINT_CODE_ARGUMENT)
        return exchangePoints[hash(code)] ?: throw AddDeviceUseCase.ExchangePointDoesntExist()
    }

    private fun hash(code: String) = MessageDigest.getInstance("SHA-256").digest(code.encodeToByteArray()).asUByteArray().toBase64String()

    override fun install(app: Javalin) {
        val registration = IdentityServerEndpoints.RegistrationEndpoints
        val user = IdentityServerEndpoints.UserEndpoints
        val devices = IdentityServerEndpoints.UserEndpoints.DevicesEndpoints
        val exchange = IdentityServerEndpoints.UserEndpoints.DevicesEndpoints.ExchangePointEndpoints
        val route = { routeEntry: RouteEntry, block: (Context) -> Transmittable ->
            replies.route(app, routeEntry) { ctx -> synchronized(this) { block(ctx) } }
        }

        route(registration.connectorCode) { ctx ->
            val request = ctx.body(PasswordlessConnectorCodeRequest.serializer())
            if (!request.email.contains('@')) throw PasswordlessRegistrationUseCase.InvalidEmail()
            // An address already registered gets its user id again: claiming the code resets the account.
            val userId = users.values.find { it.email == request.email }?.userId ?: EvriNorUserId.random()
            val code = digits(6)
            pendingCodes[userId] = PendingCode(request.email, code, Clock.System.now() + 15.minutes)
            mailbox.send(request.email, "Your mementō code: $code")
            PotentialUserId(userId, replies.keySet.universalKeySet.identifier, replies.keySet.universalKeySet.signatureKeyPair.publicKey)
        }
        route(registration.registerInitialDevice) { ctx ->
            val request = ctx.body(PasswordlessRegistrationRequest.serializer())
            val pending = pendingCodes[request.potentialUserId] ?: throw PasswordlessRegistrationUseCase.UserDoesntExist()
            if (pending.validUntil < Clock.System.now()) throw PasswordlessRegistrationUseCase.ConnectorCodeExpired()
            if (pending.code != request.connectorCode) throw PasswordlessRegistrationUseCase.InvalidConnectorCode()
            val lastLink = request.deviceIdentityChain.validateAndReturnLastLink(rootPublicKey, request.userSignaturePublicKey)
            val device = refreshTicket.issueNewEvriNorTicket(
                Device(
                    request.potentialUserId, lastLink.deviceId, request.deviceName, request.deviceType, request.devicePublicKey,
                    request.userSignaturePublicKey, request.deviceIdentityChain, EvriNorIdentityTicket.PLACEHOLDER_TICKER
                )
            )
            device.validate(rootPublicKey)
            pendingCodes.remove(request.potentialUserId)
            users[device.userId] = User(device.userId, pending.email, request.userSignaturePublicKey, mutableListOf(device))
            device
        }

        route(user.getUserEmail) { ctx ->
            val (caller, _) = caller(ctx)
            if (ctx.pathParam("userId") != caller.userId.id) throw GetUserEmailUseCase.UserIdMismatch()
            GetUserEmailUseCase.UserEmail(caller.email)
        }
        route(user.deleteAccount) { ctx ->
            val (caller, _) = caller(ctx)
            if (ctx.pathParam("userId") != caller.userId.id) throw AccountDeletionUseCase.UserIdMismatch()
            users.remove(caller.userId)
            caller.devices.forEach { replies.removeDevice(it.publicKey) }
            EmptyResponse
        }

        // The ticket request of the authentication plugin comes unsigned: the device in the body must
        // be the one registered.
        route(devices.provideNewEvriNorTicket) { ctx ->
            val requestor = ctx.body(Device.serializer())
            val owner = users[requestor.userId] ?: throw RefreshEvriNorTicketUseCase.UserDoesntExist()
            val index = owner.devices.indexOfFirst { it.deviceId == requestor.deviceId }
            if (index < 0) throw CommonServerException.DeviceRemovedBannedOrNeverExisted("Unknown device")
            if (!owner.devices[index].equalIgnoringTicketAndName(rootPublicKey, requestor)) {
                throw RefreshEvriNorTicketUseCase.StoredDeviceMismatchException()
            }
            refreshTicket.issueNewEvriNorTicket(owner.devices[index]).also { owner.devices[index] = it }
        }
        route(devices.listDevices) { ctx ->
            val (caller, _) = caller(ctx)
            if (ctx.pathParam("userId") != caller.userId.id) throw GetDevicesUseCase.UserDoesntExist()
            UserDeviceList(caller.devices.toList(), deviceLimit(caller.userId))
        }
        route(devices.deviceLimit) { ctx ->
            val (caller, _) = caller(ctx)
            if (ctx.pathParam("userId") != caller.userId.id) throw GetDevicesUseCase.UserDoesntExist()
            UserDeviceLimit(deviceLimit(caller.userId), caller.devices.toList())
        }

        // The exchange point routes come before the device routes, whose {userId}/{deviceId} would
        // also match exchangePoint/{code}.
        route(exchange.createExchangePoint) { ctx ->
            val (caller, device) = caller(ctx)
            val request = ctx.body(CreateExchangePointRequest.serializer())
            if (request.adderPublicKey != device.publicKey || request.adderUserId != caller.userId.id) throw AddDeviceUseCase.StoredKeyMismatchException()
            val code = digits(9)
            exchangePoints[hash(code)] = ExchangePointEntry(ExchangePoint(request.adderPublicKey, request.adderAsymmetricEncryptionKey, request.adderUserId))
            CreateExchangePointResponse(code)
        }
        route(exchange.supplyNewDeviceTemporaryKeys) { ctx ->
            val entry = exchangePoint(ctx)
            val request = ctx.body(SupplyNewDeviceTemporaryKeysRequest.serializer())
            CryptoSignature.verifyAndReturnData(request.newAsymmetricEncryptionKey, request.newPublicKey)
            entry.exchangePoint = entry.exchangePoint.copy(
                newDeviceName = request.newDeviceName,
                newDeviceType = request.newDeviceType,
                newPublicKey = request.newPublicKey,
                newAsymmetricEncryptionKey = request.newAsymmetricEncryptionKey
            )
            entry.exchangePoint
        }
        route(exchange.supplyOnBoardingPackage) { ctx ->
            val (_, device) = caller(ctx)
            val entry = exchangePoint(ctx)
            if (entry.exchangePoint.adderPublicKey != device.publicKey) throw AddDeviceUseCase.SignatureMismatchException()
            entry.onBoardingPackage = ctx.body(EncryptedOnBoardingPackage.serializer())
            EmptyResponse
        }
        route(exchange.getOnBoardingPackage) { ctx ->
            // Until the adder has left the package, the new device is told there is none.
            exchangePoint(ctx).onBoardingPackage ?: throw AddDeviceUseCase.ExchangePointDoesntExist()
        }
        route(exchange.getExchangePoint) { ctx -> exchangePoint(ctx).exchangePoint }
        route(exchange.cancelExchange) { ctx ->
            val (_, device) = caller(ctx)
            if (exchangePoint(ctx).exchangePoint.adderPublicKey != device.publicKey) throw AddDeviceUseCase.SignatureMismatchException()
            exchangePoints.remove(hash(ctx.pathParam(exchange.EXCHANGE_POINT_CODE_ARGUMENT)))
            EmptyResponse
        }

        route(devices.addNewDevice) { ctx ->
            val (caller, device) = caller(ctx)
            val request = ctx.body(AddDeviceRequest.serializer())
            if (request.adderDevice.deviceId != device.deviceId || request.userId != caller.userId) throw AddDeviceUseCase.StoredDeviceMismatchException()
            if (request.userPublicKey != caller.publicKey) throw AddDeviceUseCase.StoredKeyMismatchException()
            addDevice.addDevice(request)
            request.newDevice.validate(rootPublicKey)
            // The client sends the new device with a placeholder ticket; the server signs its first one.
            refreshTicket.issueNewEvriNorTicket(request.newDevice).also { caller.devices.add(it) }
        }
        route(devices.modifyDevice) { ctx ->
            val (owner, device) = callerDevice(ctx)
            val renamed = device.copy(name = ctx.body(DeviceModificationRequest.serializer()).newName)
            owner.devices[owner.devices.indexOf(device)] = renamed
            renamed
        }
        route(devices.deleteDevice) { ctx ->
            val (owner, device) = callerDevice(ctx)
            owner.devices.remove(device)
            replies.removeDevice(device.publicKey)
            EmptyResponse
        }

        // A device's identity chain, unsigned: accepted with a valid ticket, and then known to every
        // service of the server (SignedReplies.requestDevice), else a new ticket is asked for.
        app.post(IdentityServerEndpoints.IdentityChainAndAdminEndpoints.provideIdentityChainWithValidTicket.complete) { ctx ->
            val device = ctx.body(Device.serializer())
            device.validate(rootPublicKey)
            if (!hasValidTicket(device)) {
                ctx.header(EvriNorIdentityAuthentication.HEADER_REQUEST_NEW_TICKET, "true")
            } else {
                replies.uploadedDevices[device.publicKey] = device
            }
        }
    }

    private fun hasValidTicket(device: Device): Boolean {
        val ticket = device.evriNorIdentityTicket
        if (ticket == EvriNorIdentityTicket.PLACEHOLDER_TICKER) return false
        val signer = ticket.signerChain.validateAndGetLastPublicKey(rootPublicKey)
        val validity = json.decodeFromString(TicketValidityAndChain.serializer(), CryptoSignature.verifyAndReturnDataAsString(ticket.signedTicket, signer))
        return Clock.System.now() in validity.validFrom..validity.validUntil
    }
}
