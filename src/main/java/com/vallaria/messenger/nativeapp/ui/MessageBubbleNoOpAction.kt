/*
 * No-argument bubble action whose invocation has no effect.
 */
package com.vallaria.messenger.nativeapp.ui

internal object MessageBubbleNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
