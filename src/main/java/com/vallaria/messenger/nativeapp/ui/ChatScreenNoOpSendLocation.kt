/*
 * A callback that takes two doubles and a nullable string and ignores all three.
 */
package com.vallaria.messenger.nativeapp.ui

val ChatScreenNoOpSendLocation: (Double, Double, String?) -> Unit = { _, _, _ -> }
