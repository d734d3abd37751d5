/*
 * Key function that ignores its item and always returns null.
 */
package com.vallaria.messenger.nativeapp.ui

private object RoomMemberItemDefaultKey : Function1<Any?, Nothing?> {
    public override operator fun invoke(item: Any?): Nothing? = null
}
