/*
 * Forwards a room's name, description, category and two flags to the view model's createRoom as
 * one plain callback.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class CreateRoomAction(
    private val vm: AppViewModel,
) : (String, String, String, Boolean, Boolean) -> Unit {
    /**
     * Swapping isPrivate and isModerated would still compile, so keep their order matched.
     */
    override fun invoke(name: String, description: String, category: String, isPrivate: Boolean, isModerated: Boolean) =
        vm.createRoom(name, description, category, isPrivate, isModerated)
}
