package com.evrinor.memento.common.components.file_validation

/**
 * A name breaks a rule of the target storage; the subclasses carry the problems found.
 */
sealed class RuleException : Exception()
