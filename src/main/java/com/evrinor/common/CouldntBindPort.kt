package com.evrinor.common

/**
 * The localhost receiver of an OAuth redirect could not listen on its port.
 */
class CouldntBindPort : Exception("Couldn't bind a localhost port for the OAuth redirect")
