/*
 * Adapts a per-item content-type function to index lookup by reading items[index] first.
 */
package com.vallaria.messenger.nativeapp.ui

private class RoomMemberItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
