/*
 * Ids are plain strings; the alias adds no type safety.
 */
package com.evrinor.memento.common.components

typealias StorageControllerId = String
