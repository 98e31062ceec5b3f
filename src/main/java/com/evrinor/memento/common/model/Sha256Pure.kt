package com.evrinor.memento.common.model

fun UInt.rotateRight(places: Int): UInt {
    // Both shifted parts never share bits, so xor joins them; 1u.rotateRight(1) gives 0x80000000u.
    return (this shr places) xor (this shl 32 - places)
}
