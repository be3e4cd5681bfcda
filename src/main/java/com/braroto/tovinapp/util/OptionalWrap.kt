/*
 * Mutable holder for one value, which may itself be null.
 */
package com.braroto.tovinapp.util

class OptionalWrap<T: Any?>(var value: T)
