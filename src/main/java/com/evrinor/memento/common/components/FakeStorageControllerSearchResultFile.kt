/*
 * Wraps a matched file as a suspend function that returns that same file when invoked.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.files.MementoFile
import com.evrinor.memento.common.model.files.MementoFileItem

internal class FakeStorageControllerSearchResultFile(private val file: MementoFile) :
    suspend () -> MementoFileItem {
    override suspend fun invoke(): MementoFileItem {
        return file
    }
}
