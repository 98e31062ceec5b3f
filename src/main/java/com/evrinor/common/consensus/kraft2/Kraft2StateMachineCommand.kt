/*
 * Lets one type serve as both a log entry and a request message.
 */
package com.evrinor.common.consensus.kraft2

interface Kraft2StateMachineCommand : Kraft2AbstractLogEntry, Kraft2RequestMessage
