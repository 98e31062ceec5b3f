/*
 * Runtime exception whose message names the missing file item and the storage controller id it was
 * looked up in.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem

class NodeNotFound(nodeToFind: MementoFileItem) : RuntimeException("Couldn't find file item $nodeToFind in ${nodeToFind.storageControllerId} ")
