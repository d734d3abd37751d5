/*
 * Singleton no-argument callback whose invocation does nothing and returns Unit.
 */
package com.vallaria.messenger.nativeapp.ui

internal data object RoomMessageBubbleNoOpAction :
    Function0<Unit> by { }
