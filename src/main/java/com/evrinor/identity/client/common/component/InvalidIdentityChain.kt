/*
 * Message-less exception, thrown by the privileged plugin when chain upload fails.
 */
package com.evrinor.identity.client.common.component

class InvalidIdentityChain : RuntimeException()
