package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem

/** An operation that holds an item while it is being transferred. */
interface BlocksItemsDuringTransfer {
    fun getSourceItem(): MementoFileItem
}
