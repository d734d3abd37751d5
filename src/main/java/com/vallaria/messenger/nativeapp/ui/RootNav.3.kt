package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.State
import com.vallaria.messenger.nativeapp.data.CallLogItem
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.ContactListItem
import com.vallaria.messenger.nativeapp.data.YoyoUser

// Readers for the state values observed by RootNav.
private fun readFlag0(value: State<Boolean>): Boolean = value.value

private fun readFlag1(value: State<Boolean>): Boolean = value.value

private fun readText2(value: State<String>): String = value.value

internal fun readUser(value: State<YoyoUser>): YoyoUser = value.value

private fun readContactMap(value: State<Map<String, List<ContactBuddy>>>): Map<String, List<ContactBuddy>> = value.value

internal fun readContactItems(value: State<List<ContactListItem>>): List<ContactListItem> = value.value

internal fun readCallLog(value: State<List<CallLogItem>>): List<CallLogItem> = value.value

internal fun readText7(value: State<String>): String = value.value

internal fun readFlag8(value: State<Boolean>): Boolean = value.value

private fun readContact(value: State<ContactBuddy>): ContactBuddy = value.value

private fun readMessages(value: State<List<ChatMessage>>): List<ChatMessage> = value.value

private fun readNumber(value: State<Int?>): Int? = value.value
