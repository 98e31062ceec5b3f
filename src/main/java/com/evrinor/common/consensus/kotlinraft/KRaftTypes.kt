/*
 * Aliases for the unsigned 64-bit log indexes and terms; KRaftLogIndexType and LogIndex are one
 * type.
 */
package com.evrinor.common.consensus.kotlinraft

typealias KRaftLogIndexType = ULong
typealias LogIndex = ULong
typealias Term = ULong
