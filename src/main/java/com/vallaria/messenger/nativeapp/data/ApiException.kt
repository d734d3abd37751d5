/*
 * Exception with a message and a numeric code that defaults to -1 when omitted.
 */
package com.vallaria.messenger.nativeapp.data

class ApiException(message: String, val code: Int = -1) : Exception(message)
