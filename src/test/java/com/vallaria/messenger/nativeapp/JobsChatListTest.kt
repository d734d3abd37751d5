/*
 * Tests the Chats tab's operations through AppViewModel, with JobsPhones supplying the signed-in
 * user and further users, each with an API client, a socket and a user record. Each test signs in
 * with phones.signIn(vm), creates peers with other, links them with befriend (which returns the
 * buddy as the list shows it), then acts on the view model. It waits for contactListItems or
 * contactGroups to reflect the change. Results are then cross-checked against the server through
 * app.api.fetchContacts, the peer's socket, or the inbox JobsPhones fills with what reaches a
 * peer. tearDown closes the phones after every test.
 */
package com.vallaria.messenger.nativeapp

import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Chats tab's jobs (jobs.md C) through AppViewModel against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class JobsChatListTest {
    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()
    private val phones = JobsPhones(app)
    /**
     * Lazy, so the view model is first built inside phones.signIn(vm), after JobsPhones exists.
     */
    private val vm by lazy { AppViewModel(app) }

    @After fun tearDown() = phones.close()

    /**
     * Returns null when the contact is not in the list; the removal waits rely on that.
     */
    private fun item(id: Int) = vm.contactListItems.value.firstOrNull { it.buddy.id == id }

    /** Job 22: a stored message is found across chats, and its hit opens the chat at it. */
    @Test fun searchFindsAMessageOfAnyChatAndOpensItsChatAtIt() {
        phones.signIn(vm)
        val bob = phones.other("Bob")
        val buddy = phones.befriend(vm, bob)
        bob.socket.emitSendMessage(vm.user.value!!.id, "the needle is here")
        // Waiting on the row's preview ensures the message has been stored before the search runs.
        waitFor("the stored message") { item(bob.user.id)?.lastPreview == "the needle is here" }

        var hits: List<com.vallaria.messenger.nativeapp.data.ChatMessage>? = null
        // The upper-case query still finds "the needle is here", so the match ignores case.
        vm.searchAccessibleMessages("NEEDLE") { hits = it }
        waitFor("the hits") { hits != null }
        // single() requires exactly one hit across all chats.
        val hit = hits!!.single()
        vm.openMessageLocation(buddy, hit.id)
        // openMessageLocation sets the open chat and the scroll target synchronously; the history
        // arrives later, hence the wait after the checks.
        assertEquals(bob.user.id, vm.openChat.value?.id)
        assertEquals(hit.id, vm.pendingScrollMessageId.value)
        waitFor("the chat's history") { vm.chatMessages.value.any { it.id == hit.id } }
    }

    /** Jobs 23 and 26: directory search, adding one contact into a group, importing several, and a wrong id. */
    @Test fun directorySearchAddsAContactImportAddsSeveralAndAnUnknownIdIsAnError() {
        phones.signIn(vm)
        val bob = phones.other("Bob")
        val cy = phones.other("Cy")
        val di = phones.other("Di")

        var found: List<ContactBuddy>? = null
        vm.searchDirectory(bob.user.yahooId) { found = it }
        waitFor("the directory") { found != null }
        // Searching by an exact id returns only that user.
        assertEquals(listOf(bob.user.id), found!!.map { it.id })

        // Adds bob to the "Work" group under the display name "Bobby", which the list then shows
        // in place of his own name.
        vm.addContact(bob.user.yahooId, "Work", "Bobby")
        waitFor("added") { vm.addContactSuccess.value }
        waitFor("Bobby in the list") { item(bob.user.id)?.buddy?.displayName == "Bobby" }
        assertEquals(listOf(bob.user.id), vm.contactGroups.value["Work"]?.map { it.id })
        // Resets the success flag so the import below starts from a clean state.
        vm.clearAddContactState()

        // Cy is listed twice and Di has a leading space; both must still end up in the list, under
        // "Friends" since no group is given.
        vm.importYahooContacts(listOf(cy.user.yahooId, " ${di.user.yahooId}", cy.user.yahooId))
        waitFor("both imported") { item(cy.user.id) != null && item(di.user.id) != null }
        // Compared as sets, so the order within the group does not matter.
        assertEquals(setOf(cy.user.id, di.user.id), vm.contactGroups.value["Friends"]?.map { it.id }?.toSet())

        vm.clearAddContactState()
        vm.addContact("nobody-at-all", "", "")
        waitFor("the error") { vm.addContactError.value != null }
        assertEquals("No user with that Yahoo ID", vm.addContactError.value)
        // Once the error is shown, the busy flag is off again.
        assertTrue(!vm.addContactBusy.value)
    }

    /** Job 25: unfriending removes the contact from both lists. */
    @Test fun unfriendingRemovesTheContactOnBothSides() {
        phones.signIn(vm)
        val bob = phones.other("Bob")
        val buddy = phones.befriend(vm, bob)

        vm.unfriendContact(buddy)
        waitFor("Bob gone") { item(bob.user.id) == null }
        // The removal also reaches bob's socket, where the signed-in user disappears from his
        // groups.
        waitFor("Ann gone from Bob's list") { bob.socket.contactGroups.value.values.flatten().none { it.id == vm.user.value!!.id } }
    }

    /** Job 27: a new group takes the ticked contacts; deleting their chats empties them and keeps the contacts. */
    @Test fun aGroupTakesTheTickedContactsAndDeletingChatsEmptiesThem() {
        phones.signIn(vm)
        val bob = phones.other("Bob")
        val cy = phones.other("Cy")
        val bobBuddy = phones.befriend(vm, bob)
        phones.befriend(vm, cy)
        bob.socket.emitSendMessage(vm.user.value!!.id, "hello there")
        // Waiting for the preview ensures there is a message to delete later.
        waitFor("Bob's message") { item(bob.user.id)?.lastPreview == "hello there" }

        // The group is created with both ids; the wait passes once "Family" holds two members.
        vm.createGroupOnServer("Family", listOf(bob.user.id, cy.user.id))
        waitFor("the group") { vm.contactGroups.value["Family"]?.size == 2 }

        vm.deleteChats(listOf(bobBuddy))
        // Emptying the chat clears both the row's preview and its unread count.
        waitFor("the chat emptied") { item(bob.user.id)?.lastPreview == null && item(bob.user.id)?.unreadCount == 0 }
        assertEquals(emptyList<Any>(), runBlocking { app.db.messageDao().getForPeer(bob.user.id) })
        vm.openChat(bobBuddy)
        // Reopening the chat must load an empty history rather than refetch the deleted message.
        waitFor("the history asked for") { vm.chatMessages.value.isEmpty() }
        // The message is still on bob's side, so deleting chats affects only the signed-in user.
        assertTrue(runBlocking { bob.api.fetchMessagesSince(0) }.any { it.body == "hello there" })
    }

    /** Job 28: pin, mute for a while, unmute, archive and block from the list, as the server keeps them. */
    @Test fun perContactSettingsReachTheServerAndTheList() {
        phones.signIn(vm)
        val bob = phones.other("Bob")
        val buddy = phones.befriend(vm, bob)

        // The three nullable flags are, in order, pinned, muted and archived, as the waits show;
        // null leaves a flag unchanged.
        vm.setContactSettings(buddy, true, null, null)
        waitFor("pinned") { item(bob.user.id)?.buddy?.pinned == true }
        // Each step passes the buddy freshly read from the list, not the one returned by befriend,
        // so it starts from the latest flags; 3_600_000 ms is one hour of mute.
        vm.setContactSettings(item(bob.user.id)!!.buddy, null, true, null, 3_600_000L)
        waitFor("muted") { item(bob.user.id)?.buddy?.muted == true }
        assertTrue(item(bob.user.id)!!.buddy.mutedUntil != null)
        // Unmuting also clears mutedUntil, as the assertion two lines down checks.
        vm.setContactSettings(item(bob.user.id)!!.buddy, null, false, null)
        waitFor("unmuted") { item(bob.user.id)?.buddy?.muted == false }
        assertNull(item(bob.user.id)!!.buddy.mutedUntil)
        vm.setContactSettings(item(bob.user.id)!!.buddy, null, null, true)
        waitFor("archived") { item(bob.user.id)?.buddy?.archived == true }

        vm.blockContact(item(bob.user.id)!!.buddy)
        waitFor("blocked") { item(bob.user.id)?.buddy?.blocked == true }
        vm.unblockContact(item(bob.user.id)!!.buddy)
        waitFor("unblocked") { item(bob.user.id)?.buddy?.blocked == false }
        val onServer = runBlocking { app.api.fetchContacts() }.values.flatten().single { it.id == bob.user.id }
        // The server holds the final state: pinned true, muted false, archived true, blocked
        // false.
        assertEquals(listOf(true, false, true, false), listOf(onServer.pinned, onServer.muted, onServer.archived, onServer.blocked))
    }

    /** Job 82: with "Keep chats archived" off a new message takes its chat out of the archive; on, the chat stays there. */
    @Test fun aNewMessageUnarchivesItsChatOnlyWhileKeepArchivedIsOff() {
        phones.signIn(vm)
        val bob = phones.other("Bob")
        phones.befriend(vm, bob)
        // Waiting for the preview ensures the incoming message was processed before the archived
        // flag is checked.
        fun archiveThenReceive(keep: Boolean, text: String) {
            vm.setContactSettings(item(bob.user.id)!!.buddy, null, null, true)
            waitFor("archived") { item(bob.user.id)?.buddy?.archived == true }
            vm.setKeepChatsArchived(keep)
            bob.socket.emitSendMessage(vm.user.value!!.id, text)
            waitFor("the message") { item(bob.user.id)?.lastPreview == text }
        }
        archiveThenReceive(false, "out of the archive")
        waitFor("unarchived") { item(bob.user.id)?.buddy?.archived == false }
        // Unarchiving is stored on the server, not only in the local list.
        assertEquals(false, runBlocking { app.api.fetchContacts() }.values.flatten().single { it.id == bob.user.id }.archived)
        archiveThenReceive(true, "still archived")
        // With keep set to true, the chat remains archived both on the server and in the list.
        assertEquals(true, runBlocking { app.api.fetchContacts() }.values.flatten().single { it.id == bob.user.id }.archived)
        assertEquals(true, item(bob.user.id)!!.buddy.archived)
    }

    /** Jobs 29 and 31: a message, a photo, a document and a contact card sent to a contact from the list, no chat open. */
    @Test fun fromTheListAMessageAndAttachmentsReachTheContact() {
        phones.signIn(vm)
        val bob = phones.other("Bob")
        val cy = phones.other("Cy")
        val bobBuddy = phones.befriend(vm, bob)
        val cyBuddy = phones.befriend(vm, cy)
        val inbox = phones.inbox(bob)

        // The surrounding spaces are trimmed: bob receives "new message".
        vm.sendDirectMessage(bobBuddy, "  new message  ")
        // Judging by the inbox types, the image/jpeg bytes arrive as an "image" message and the
        // PDF below as a "file" message.
        vm.attachMedia(bobBuddy, ByteArray(2_000) { 1 }, "photo.jpg", "image/jpeg")
        vm.attachMedia(bobBuddy, ByteArray(3_000) { 2 }, "notes.pdf", "application/pdf")
        vm.shareContactToRecipient(bobBuddy, cyBuddy)

        // All four sends are asynchronous, so the test waits for the count before looking at the
        // types.
        waitFor("all four at Bob") { inbox.size == 4 }
        assertEquals("new message", inbox.first { it.type == "text" }.body)
        assertEquals("photo.jpg", inbox.first { it.type == "image" }.imageMeta()?.name)
        assertEquals("notes.pdf", inbox.first { it.type == "file" }.fileMeta()?.name)
        assertEquals(cy.user.id, inbox.first { it.type == "contact" }.contactMeta()?.id)
        // None of these sends opened a chat.
        assertNull(vm.openChat.value)
    }

    /** Jobs 21 and 30: a message from a contact shows as the row's preview and unread count; opening the chat loads it and reads it. */
    @Test fun theListShowsPreviewUnreadAndPresenceAndOpeningTheChatReadsIt() {
        phones.signIn(vm)
        val bob = phones.other("Bob")
        val buddy = phones.befriend(vm, bob)
        // bob's socket connected during setup, so the buddy starts online.
        assertTrue(buddy.isOnline())
        bob.socket.emitSendMessage(vm.user.value!!.id, "are you there?")
        // The wait ends only when both the preview and the unread count of 1 appear on the same
        // row.
        waitFor("preview and unread") { item(bob.user.id)?.let { it.lastPreview == "are you there?" && it.unreadCount == 1 } == true }

        vm.openChatWith(item(bob.user.id)!!.buddy)
        waitFor("the history") { vm.chatMessages.value.any { it.body == "are you there?" } }
        // Opening the chat marks the message read, bringing the unread count back to 0.
        waitFor("read") { item(bob.user.id)?.unreadCount == 0 }
        vm.closeChat()

        bob.socket.disconnect()
        // Disconnecting bob's socket makes his row go offline.
        waitFor("Bob offline") { item(bob.user.id)?.buddy?.isOnline() == false }
    }
}
