package com.evrinor.memento.common.components.file_validation

import com.evrinor.memento.common.model.files.MementoFileItem

object FileNameUtils {
    /**
     * The desired name if no item of the folder has it (ignoring case), else the first free name
     * with a counter before the extension: "report.pdf" gives "report (1).pdf", then
     * "report (2).pdf". A leading dot does not start an extension (".profile (1)").
     */
    fun autoRenameFile(desiredName: String, currentDirectoryState: List<MementoFileItem>): String {
        val taken = currentDirectoryState.map { it.name.lowercase() }.toSet()
        if (desiredName.lowercase() !in taken) {
            return desiredName
        }
        val dot = desiredName.lastIndexOf('.')
        val (base, extension) = if (dot > 0) {
            desiredName.substring(0, dot) to desiredName.substring(dot)
        } else {
            desiredName to ""
        }
        return generateSequence(1) { it + 1 }
            .map { "$base ($it)$extension" }
            .first { it.lowercase() !in taken }
    }
}
