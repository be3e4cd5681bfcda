package com.braroto.tovinapp.device.pencap.controller

/**
 * Device states; each value equals its declaration position, which status decoding relies on.
 */
enum class PencapState(val value: Int) {
    Idle(0),
    Normal(1),
    Pressed(2),
    Sleep(3),
    Horizontal(4),
    Vertical(5),
    SittingWarning(6),
    HandleWarning(7),
}
