/*
 * Names each kind of transfer problem that UIFileActionProblem.problemType carries. The enum is
 * @Serializable without SerialName, so a constant's name is its encoded form, and renaming one
 * changes what is sent or stored.
 */
package com.evrinor.memento.common.components.file_validation

import kotlinx.serialization.Serializable

/**
 * The kinds of transfer problem the user is shown.
 */
@Serializable
enum class FileTransferProblem {
    TWO_FILES_WITH_SAME_NAME,
    TWO_FOLDERS_WITH_SAME_NAME,
    FILE_AND_FOLDER_WITH_SAME_NAME,
    MULTIPLE_ITEMS_IN_TARGET_FOLDER_WITH_SAME_NAME,
    SOURCE_ITEM_WITH_SAME_NAME,
    SAME_NAME_DIFFERENT_CAPITALISATION,
    EMPTY_FILE_UNALLOWED,
    FILE_HAS_FORBIDDEN_CHARACTERS,
    FILE_HAS_FORBIDDEN_ENDING_CHARACTER,
    FILE_HAS_FORBIDDEN_NAME,
    NOT_ENOUGH_SPACE,
}
