/*
 * Token error used when a response could not be parsed; it gives fixed error text.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.components.TokenErrorResponse

class ParsingFailedTokenError: TokenErrorResponse {
    override fun errorText(): String {
        return "Parsing json failed, no error text."
    }
}
