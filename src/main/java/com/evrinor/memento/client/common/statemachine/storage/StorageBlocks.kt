package com.evrinor.memento.client.common.statemachine.storage

/** A piece of a reducer's work, run later in the sub-machine's scope with [T]. */
typealias BlockInSubMachineScope<T> = suspend (T) -> Unit

/** Handles the failure of a launched piece of work. */
typealias ExceptionHandlerBlock<T> = suspend (T) -> Unit
