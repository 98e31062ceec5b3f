/*
 * Registers the identity client's components on a Kodein DI builder through one registration
 * extension per component. A single call wires the sub-state-machine, the account and user-info
 * use cases, passwordless registration, the device and ticket use cases, app lock and the
 * encryption persistor.
 */
package com.evrinor.identity.client.common

import com.evrinor.common.client.components.appLockManager
import com.evrinor.common.client.components.encryptionPersistor
import com.evrinor.identity.client.common.statemachine.identitySubMachineDI
import com.evrinor.identity.client.common.usecase.clientAddDeviceUseCaseImpl
import com.evrinor.identity.client.common.usecase.clientGetDevicesUseCase
import com.evrinor.identity.client.common.usecase.clientModifyDeviceUseCase
import com.evrinor.identity.client.common.usecase.clientRefreshEvriNorTicketUseCase
import com.evrinor.identity.client.common.usecase.passwordlessRegistrationUseCaseImpl
import com.evrinor.identity.client.common.usecase.users.deletion.accountDeletionUseCaseClientDI
import com.evrinor.identity.client.common.usecase.users.info.getUserEmailUseCaseDI
import org.kodein.di.DI

fun DI.MainBuilder.identityClientDI(appUnlockCode: String? = null) {
    identitySubMachineDI()
    accountDeletionUseCaseClientDI()
    getUserEmailUseCaseDI()
    passwordlessRegistrationUseCaseImpl()
    clientAddDeviceUseCaseImpl()
    clientGetDevicesUseCase()
    clientModifyDeviceUseCase()
    clientRefreshEvriNorTicketUseCase()
    // The optional unlock code goes only to appLockManager; none of the other registrations take
    // arguments.
    appLockManager(appUnlockCode)
    encryptionPersistor()
}
