package com.evrinor.common.client.ui

/**
 * What a screen draws, as [EvriNorGlue] derives it from the state machine's state.
 */
interface EvriNorViewState
