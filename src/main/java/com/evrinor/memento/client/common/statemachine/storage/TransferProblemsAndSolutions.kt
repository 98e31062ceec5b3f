/*
 * Holds a pending copy or move in serializable form: the items picked, the target folder and the
 * problems found for them. The item list is written with MementoFileItemSerializer.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.file_validation.UIFileActionProblem
import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFileItemSerializer
import com.evrinor.memento.common.model.files.MementoFolder
import kotlinx.serialization.Serializable

/**
 * The kind of transfer these problems belong to. It is serializable so it can be stored with
 * TransferProblemsAndSolutions.
 */
@Serializable
enum class TransferOperationType { COPY, MOVE }

/** The problems found for one transfer request, answered by the user one by one. */
@Serializable
data class TransferProblemsAndSolutions(
    val operationType: TransferOperationType,
    val originalSource: List<@Serializable(with = MementoFileItemSerializer::class) MementoFileItem>,
    val target: MementoFolder,
    val transferProblems: List<UIFileActionProblem>,
)
