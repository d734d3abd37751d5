/*
 * Maps an index to its item's key by applying key to items[index].
 */
package com.vallaria.messenger.nativeapp.ui

private class RoomMemberItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    public override operator fun invoke(index: Int): Any = key(items[index])
}
