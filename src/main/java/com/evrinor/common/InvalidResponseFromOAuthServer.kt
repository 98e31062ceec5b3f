package com.evrinor.common

/**
 * The OAuth redirect carried no code for the expected state: the user denied the authorization, or
 * the provider answered with an error or for another request.
 */
class InvalidResponseFromOAuthServer(error: String?) : Exception("Invalid response from the OAuth server: ${error ?: "no code"}")
