/*
 * Holds two mutable module-internal debug flags, both off by default.
 */
package com.evrinor.common.consensus.kraft2

object Kraft2DebugUtil {
    internal  var debugLock = false

    /**
     * Lock/unlock every txn
     */
    internal var debugEveryLockUnlock = false
}
