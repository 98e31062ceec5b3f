/*
 * Lists the actions the file browser can offer on its items.
 */
package com.evrinor.memento.client.compose.screens.file_browser

enum class FileAction {
    ADD_FOLDER,
    MULTI_SELECT,
    COPY,
    MOVE,
    RENAME,
    DOWNLOAD,
    DELETE,
    SHOW_DETAILS
}
