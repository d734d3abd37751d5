package com.vallaria.messenger.nativeapp.ui

/**
 * Gives a null key for every item, whatever its value.
 */
object NoItemKeyFunction : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
