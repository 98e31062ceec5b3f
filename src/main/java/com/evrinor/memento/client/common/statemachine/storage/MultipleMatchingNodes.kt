/*
 * Runtime exception whose message includes the file item that matched more than one node.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFileItem

class MultipleMatchingNodes(nodeToFind: MementoFileItem) : RuntimeException("Multiple matching nodes found! $nodeToFind")
