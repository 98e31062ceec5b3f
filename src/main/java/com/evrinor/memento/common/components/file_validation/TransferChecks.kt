package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFileItem
import com.evrinor.memento.common.model.files.MementoFolder

/**
 * True when the target is one of the folders transferred or lies inside one of them, judged by
 * the target's chain of parents.
 */
fun checkIfTargetIsDescendantOfSource(sources: Set<MementoFileItem>, target: MementoFolder): Boolean {
    val targetAndAncestors = target.mementoPathFromParentFolder() + target
    return sources.any { source -> source is MementoFolder && targetAndAncestors.any { sameItem(it, source) } }
}

/**
 * True when an item transferred is already in the target folder.
 */
fun checkIfAnySourceElementStaysInPlace(sources: Set<MementoFileItem>, target: MementoFolder): Boolean {
    return sources.any { source -> source.parent?.let { sameItem(it, target) } ?: false }
}

private fun sameItem(first: MementoFileItem, second: MementoFileItem): Boolean =
    first.storageControllerId == second.storageControllerId && first.location == second.location
