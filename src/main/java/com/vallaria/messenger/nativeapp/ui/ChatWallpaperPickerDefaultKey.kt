/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.vallaria.messenger.nativeapp.ui

object ChatWallpaperPickerDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
