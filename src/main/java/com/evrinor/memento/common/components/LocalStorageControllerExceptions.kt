/*
 * Sealed runtime exception family for local storage; its one case carries a text reason.
 */
package com.evrinor.memento.common.components

sealed class LocalStorageControllerExceptions: RuntimeException() {

    class StorageInvalidRequiresRemoval(val reason: String): LocalStorageControllerExceptions()

}
