package com.evrinor.common.statemachine

/**
 * Marker of a submachine's state, kept in [SuperState.submachineStates] under the submachine's
 * identifier. Each submachine registers its state class for it in its serializers module.
 */
interface State
