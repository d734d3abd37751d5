/*
 * Lists the media editor's tool modes, with None among them.
 */
package com.vallaria.messenger.nativeapp.ui

enum class MediaEditorTool { None, Crop, Stickers, Text, Draw, Filter }
