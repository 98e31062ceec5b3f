/*
 * An unchecked exception that carries only a message text.
 */
package com.evrinor.memento.common.components

class LocalStorageIOException(message: String) : RuntimeException(message)
