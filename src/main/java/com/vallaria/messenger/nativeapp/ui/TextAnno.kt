/*
 * Holds a text string with x and y float coordinates, compared by value.
 */
package com.vallaria.messenger.nativeapp.ui

internal data class TextAnno(val text: String, val x: Float, val y: Float)
