/*
 * Six filters, each holding a label that matches its constant name.
 */
package com.vallaria.messenger.nativeapp.ui

enum class MediaFilter(val label: String) {
    Original("Original"),
    Mono("Mono"),
    Warm("Warm"),
    Cool("Cool"),
    Fade("Fade"),
    Vivid("Vivid"),
}
