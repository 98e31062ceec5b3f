package com.evrinor.common.oauth

/**
 * The authorization code of a flow and the localhost port whose redirect brought it; the token
 * request must name the same redirect address.
 */
data class CodeOrToken(
    val code: String,
    val port: Int,
)
