/*
 * Event handler whose invocation does nothing.
 */
package com.vallaria.messenger.nativeapp.socket

class NoOpEventHandler {
    suspend operator fun invoke() {
    }
}
