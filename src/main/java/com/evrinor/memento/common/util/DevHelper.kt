/*
 * A nullable global callback taking any object and a string, null by default.
 */
package com.evrinor.memento.common.util

var leakCanaryReference: ((Any, String) -> Unit)? = null
