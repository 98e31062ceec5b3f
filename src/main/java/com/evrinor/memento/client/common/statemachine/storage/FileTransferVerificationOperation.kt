/*
 * Describes a copy or move whose transferred file items are being verified, as a serializable
 * remote storage operation. The transfer type picks the description text and operation icon, while
 * the warning icon, the problem notification text and the visibility to the user stay fixed.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.localization.EvriNorStrings
import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFileItemSerializer
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class FileTransferVerificationOperation(
    private val operationType: TransferOperationType,
    val sourceSet: Set<@Serializable(with = MementoFileItemSerializer::class) MementoFileItem>,
    override val timeStarted: Instant = Clock.System.now(),
) : RemoteStorageOperationType(
        EvriNorStrings.progressCardStrings.verificationInProgress
    ){
    override fun showToUser(): Boolean = true
    override fun operationTypeDescription(): String {
            // There is no else branch, so any new TransferOperationType case must be handled here
            // and in operationTypeIcon.
            return when(operationType) {
                TransferOperationType.COPY -> MementoStrings.mementoOperationStrings.copyOperationTypeDescription
                TransferOperationType.MOVE -> MementoStrings.mementoOperationStrings.moveOperationTypeDescription
            }
        }
    override fun descriptionIcon(): EvriNorDrawable = MementoDrawables.warningCircle
    override fun operationTypeIcon(): EvriNorDrawable {
            return when(operationType) {
                TransferOperationType.COPY -> MementoDrawables.copyIcon
                TransferOperationType.MOVE -> MementoDrawables.move
            }
        }
    override fun notificationContent(): String {
            return MementoStrings.mementoOperationStrings.transferProblemOperationTypeDescription
        }


}
