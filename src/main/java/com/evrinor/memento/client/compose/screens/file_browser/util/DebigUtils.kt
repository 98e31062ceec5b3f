/*
 * Declares a class with no constructor parameters, members or behavior.
 */
package com.evrinor.memento.client.compose.screens.file_browser.util

class DebigUtils
