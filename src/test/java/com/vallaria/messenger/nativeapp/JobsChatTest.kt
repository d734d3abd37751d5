/*
 * Tests the one-to-one chat through AppViewModel against a peer, Bob, who has his own client and
 * socket from JobsPhones. openTheChatWithBob signs in, creates and befriends Bob, starts
 * collecting his inbox and opens his chat, so every test begins with that chat open. Messages that
 * arrive from Bob are read with shown, which waits for them in chatMessages. Outgoing results are
 * checked in the inbox, or in socket events captured with phones.record. Several tests also check
 * the phone's message database or the server's contact flags.
 */
package com.vallaria.messenger.nativeapp

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.vallaria.messenger.nativeapp.data.ChatMediaDraft
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.ImageSendRequest
import com.vallaria.messenger.nativeapp.data.MediaOutboundShare
import com.vallaria.messenger.nativeapp.ui.shareMessageExternally
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The one-to-one chat's jobs (jobs.md D) through AppViewModel, Bob on a phone of his own. */
@RunWith(RobolectricTestRunner::class)
class JobsChatTest {
    private val app = ApplicationProvider.getApplicationContext<YoyoApp>()
    private val phones = JobsPhones(app)
    /**
     * Lazy, so the view model is built on its first use in signIn.
     */
    private val vm by lazy { AppViewModel(app) }
    private lateinit var bob: JobsPhones.Other
    private lateinit var bobBuddy: ContactBuddy
    /**
     * Read inside waits again and again, so the checks see messages that arrive after setup.
     */
    private lateinit var inbox: List<ChatMessage>

    @Before fun openTheChatWithBob() {
        phones.signIn(vm)
        bob = phones.other("Bob")
        bobBuddy = phones.befriend(vm, bob)
        inbox = phones.inbox(bob)
        vm.openChat(bobBuddy)
    }

    @After fun tearDown() = phones.close()

    /**
     * Re-read on every use; it throws if no user is signed in.
     */
    private val me get() = vm.user.value!!.id

    /** Bob's message [body] as the chat shows it. */
    private fun shown(body: String): ChatMessage {
        // Only entries with a positive id count, so a copy with an id of 0 or below never
        // satisfies the wait.
        waitFor("“$body” in the chat") { vm.chatMessages.value.any { it.body == body && it.id > 0 } }
        return vm.chatMessages.value.first { it.body == body && it.id > 0 }
    }

    /** Jobs 32, 33 and 41: the history, typing both ways, and a reply that carries its quote. */
    @Test fun historyTypingAndAReplyWithItsQuote() {
        // Collects every typing event bob's socket receives, as pairs of sender id and flag.
        val bobTyping = phones.record(bob.socket.userTyping)
        bob.socket.emitSendMessage(me, "first from Bob")
        val first = shown("first from Bob")
        vm.closeChat()
        vm.openChat(bobBuddy)
        // After reopening, the history must hold exactly the one message, with no duplicates from
        // the earlier load.
        waitFor("the history again") { vm.chatMessages.value.map { it.id } == listOf(first.id) }

        bob.socket.emitTyping(me, true)
        waitFor("Bob typing") { vm.peerTyping.value }
        bob.socket.emitTyping(me, false)
        waitFor("Bob stopped") { !vm.peerTyping.value }
        vm.notifyTyping(true)
        // Checks the pair (signed-in id, true) at bob's side.
        waitFor("Ann typing at Bob") { bobTyping.any { it == (me to true) } }

        vm.setReply(first)
        vm.sendMessage("answer to Bob")
        // Sending clears the reply target immediately.
        assertNull(vm.replyTo.value)
        waitFor("the reply at Bob") { inbox.any { it.body == "answer to Bob" } }
        val reply = inbox.first { it.body == "answer to Bob" }
        assertEquals(first.id, reply.replyToId)
        assertEquals("first from Bob", reply.replyQuote?.preview)
        // The sender's own copy carries the quote as well, pointing at the original message.
        assertEquals(first.id, shown("answer to Bob").replyQuote?.id)
    }

    /** Jobs 34 and 35: an album of two, a photo with its caption, and a file. */
    @Test fun anAlbumACaptionedPhotoAndAFileReachBob() {
        vm.sendImages(
            listOf(
                ImageSendRequest(ByteArray(1_000) { 1 }, "a.jpg", "image/jpeg", ""),
                ImageSendRequest(ByteArray(1_000) { 2 }, "b.mp4", "video/mp4", ""),
            ),
        )
        waitFor("the album") { inbox.any { it.isAlbum } }
        // One image and one video sent together arrive as a single album whose items keep their
        // kinds in order.
        assertEquals(listOf("image", "video"), inbox.first { it.isAlbum }.albumItems().map { it.kind })

        vm.sendChatMediaDrafts(listOf(ChatMediaDraft("d1", ByteArray(1_500) { 3 }, "c.jpg", "image/jpeg", "", caption = "look")))
        // The caption "look" is expected as the body of a message in bob's inbox, alongside the
        // photo.
        waitFor("photo and caption") { inbox.any { it.isImage } && inbox.any { it.body == "look" } }
        assertEquals("c.jpg", inbox.first { it.isImage }.imageMeta()?.name)

        vm.sendFileBytes(ByteArray(700) { 4 }, "report.pdf", "application/pdf")
        waitFor("the file") { inbox.any { it.isFile } }
        assertEquals("application/pdf", inbox.first { it.isFile }.fileMeta()?.mime)
    }

    /** Jobs 36, 37 and 38: a voice note, a place and a contact card; opening the card opens its chat. */
    @Test fun voiceLocationAndAContactCard() {
        val cy = phones.other("Cy")
        val cyBuddy = phones.befriend(vm, cy)
        // sendVoice and the two calls after it take no recipient and go to the open chat, so bob's
        // chat is opened again after Cy is added.
        vm.openChat(bobBuddy)
        // 3_200 is the duration in ms, which reaches bob as durationMs.
        vm.sendVoice(ByteArray(2_000) { 5 }, 3_200)
        vm.sendLocation(52.37, 4.89, "Dam Square")
        vm.sendSharedContact(cyBuddy)

        waitFor("all three at Bob") { inbox.size == 3 }
        val voice = inbox.first { it.isVoice }.fileMeta()!!
        assertTrue(voice.voice)
        assertEquals(3_200L, voice.durationMs)
        val place = inbox.first { it.isLocation }.locationMeta()!!
        assertEquals(listOf(52.37, 4.89), listOf(place.lat, place.lng))
        assertEquals("Dam Square", place.label)
        val card = inbox.first { it.isContact }.contactMeta()!!
        assertEquals(cy.user.id, card.id)

        vm.openSharedContact(card)
        // Opening the card switches the open chat to Cy at once.
        assertEquals(cy.user.id, vm.openChat.value?.id)
    }

    /** Job 39: a sticker made from a picture is in my pack, goes out, and is removed again. */
    @Test fun aStickerIsCreatedSentAndRemoved() {
        vm.createStickerFromBytes(ByteArray(900) { 6 }, "cat.png", "image/png")
        // Exactly one sticker across all packs; the next line also requires a single pack.
        waitFor("my sticker") { vm.stickerPacks.value.flatMap { it.stickers }.size == 1 }
        val url = vm.stickerPacks.value.single().stickers.single().url

        vm.sendSticker(url)
        waitFor("the sticker at Bob") { inbox.any { it.isSticker } }
        assertEquals(url, inbox.first { it.isSticker }.stickerRawUrl())

        // The sticker is already in the pack, so toggling it removes it.
        vm.toggleMySticker(url)
        waitFor("removed") { vm.stickerPacks.value.flatMap { it.stickers }.isEmpty() }
        // Saving from the same URL puts it back, and it must be the only sticker.
        vm.saveStickerFromUrl(url)
        waitFor("saved again") { vm.stickerPacks.value.flatMap { it.stickers }.map { it.url } == listOf(url) }
    }

    /** Jobs 40 and 42: a reaction shows on both sides; a message and a batch are forwarded. */
    @Test fun aReactionAndForwards() {
        val cy = phones.other("Cy")
        val cyBuddy = phones.befriend(vm, cy)
        val cyInbox = phones.inbox(cy)
        vm.openChat(bobBuddy)
        bob.socket.emitSendMessage(me, "react to me")
        val msg = shown("react to me")

        vm.reactToMessage(msg, "❤️")
        // The reaction shows on the signed-in side once the server applies it.
        waitFor("the reaction") { vm.chatMessages.value.first { it.id == msg.id }.reactions.isNotEmpty() }
        assertEquals("❤️", vm.chatMessages.value.first { it.id == msg.id }.reactions.single().emoji)

        vm.forwardMessage(msg)
        // forwardMessage only marks the message; forwardTo sends it to Cy and clears forwardMsg.
        vm.forwardTo(cyBuddy)
        waitFor("forwarded to Cy") { cyInbox.any { it.body == "react to me" } }
        assertNull(vm.forwardMsg.value)
        // The copy with id -5 and body "second" stands for a second message in the batch.
        vm.forwardMessagesTo(listOf(msg, msg.copy(id = -5, body = "second")), cyBuddy)
        // "react to me" reaches Cy twice, once from the single forward and once from the batch.
        waitFor("the batch at Cy") { cyInbox.count { it.body == "react to me" } == 2 && cyInbox.any { it.body == "second" } }
        assertEquals("Forwarded 2 messages to ${cyBuddy.displayName}", vm.errorMessage.value)

        // With encryption on, a text that can't be encrypted for its target is not forwarded plain.
        StandInServer.server.setE2eeOutbound(true)
        try {
            // The client must see encryption as enabled before forwarding, or the text could go
            // out unencrypted.
            waitFor("encryption on") { app.e2ee.enabled }
            // A contact with id 999_999_999 has no encryption keys, so the forward must fail with
            // the message below.
            vm.forwardMessagesTo(listOf(msg), ContactBuddy(999_999_999, "nobody", "Nobody"))
            waitFor("the failure shown") { vm.errorMessage.value == "No encryption keys for this contact" }
        } finally {
            StandInServer.server.setE2eeOutbound(false)
        }
    }

    /** Job 43: delete for everyone, for me, and one item of an album. */
    @Test fun deletingForEveryoneForMeAndAnAlbumItem() {
        // Records bob's delete and update events so the effects of the deletions can be checked on
        // his side.
        val deletedAtBob = phones.record(bob.socket.messageDeleted)
        val updatedAtBob = phones.record(bob.socket.messageUpdated)
        vm.sendMessage("oops")
        val oops = shown("oops")
        vm.deleteMessage(oops, "everyone")
        waitFor("gone for everyone") { vm.chatMessages.value.first { it.id == oops.id }.isDeleted }
        // Deleting for everyone reaches bob as the pair (message id, "everyone").
        waitFor("gone at Bob") { deletedAtBob.contains(oops.id to "everyone") }

        bob.socket.emitSendMessage(me, "only mine to hide")
        val hide = shown("only mine to hide")
        // Waits until the message is in the local database, so the check below shows that deleting
        // for me removes it.
        waitFor("stored on the phone") { runBlocking { app.db.messageDao().getById(hide.id) } != null }
        vm.deleteMessage(hide, "me")
        waitFor("hidden") { vm.chatMessages.value.none { it.id == hide.id } }
        waitFor("gone from the phone") { runBlocking { app.db.messageDao().getById(hide.id) } == null }

        vm.sendImages(
            listOf(
                ImageSendRequest(ByteArray(800) { 7 }, "x.jpg", "image/jpeg", ""),
                ImageSendRequest(ByteArray(800) { 8 }, "y.jpg", "image/jpeg", ""),
            ),
        )
        waitFor("the album shown") { vm.chatMessages.value.any { it.isAlbum && it.id > 0 } }
        val album = vm.chatMessages.value.first { it.isAlbum && it.id > 0 }
        // Removes the first item of the two-item album for everyone; the album message keeps its
        // id.
        vm.deleteAlbumItem(album, album.albumItems().first().id, "everyone")
        waitFor("one item left") { vm.chatMessages.value.first { it.id == album.id }.albumItems().size == 1 }
        // bob receives the album as an update with one item left, not as a deletion.
        waitFor("one item left at Bob") { updatedAtBob.any { it.id == album.id && it.albumItems().size == 1 } }
    }

    /** Jobs 47 and 44: a received photo is saved to the gallery (the shadow resolver stands in for MediaStore) and shared out under its name. */
    @Test fun aReceivedPhotoIsSavedToTheGalleryAndShared() {
        // A repeating pattern of 0 to 99, so the saved and shared copies can be compared byte for
        // byte.
        val bytes = ByteArray(1_200) { (it % 100).toByte() }
        runBlocking {
            val up = bob.api.uploadChatFile(bytes, "sunset.jpg", "image/jpeg")
            val body = JSONObject().put("url", up.url).put("name", "sunset.jpg").put("mime", "image/jpeg").put("size", bytes.size)
            bob.socket.emitSendMessage(me, body.toString(), "image")
        }
        waitFor("the photo") { vm.chatMessages.value.any { it.isImage } }
        val gallery = shadowOf(app.contentResolver)
        // With the counter at 0, the shadow resolver gives the save's insert id 1, matching the
        // URI registered below, so the written bytes land in written.
        gallery.setNextDatabaseIdForInserts(0)
        val written = ByteArrayOutputStream()
        gallery.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written)

        vm.saveMedia(vm.chatMessages.value.first { it.isImage })
        waitFor("saved") { vm.errorMessage.value != null }
        assertEquals("Saved to Pictures/YOYO/sunset.jpg", vm.errorMessage.value)
        assertArrayEquals(bytes, written.toByteArray())

        // shareMessageExternally runs on the IO dispatcher, while the main thread waits for the
        // started activity.
        CoroutineScope(Dispatchers.IO).launch { shareMessageExternally(app, vm.chatMessages.value.first { it.isImage }, me) }
        waitFor("the share sheet") { shadowOf(app).peekNextStartedActivity() != null }
        // The started activity is a chooser; the actual send intent is inside it under
        // EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared file name ends with "-sunset.jpg" after a prefix, and the file is a copy in
        // the shared_media folder under cacheDir.
        assertTrue(stream.lastPathSegment!!.endsWith("-sunset.jpg"))
        assertArrayEquals(bytes, File(app.cacheDir, "shared_media/${stream.lastPathSegment}").readBytes())
        // A file without a usable type is shared under the type its name gives.
        assertEquals("image/webp", MediaOutboundShare.guessMimeFromName("sticker.webp"))
    }

    /** Job 48: a buzz goes to Bob, and Bob's buzz shows in the chat. */
    @Test fun buzzBothWays() {
        val buzzesAtBob = phones.record(bob.socket.buzzReceived)
        // The buzz goes to the open chat's peer, which is bob.
        vm.buzzCurrent()
        waitFor("the buzz at Bob") { buzzesAtBob.any { it.fromId == me } }

        bob.socket.emitBuzz(me)
        // bob's buzz shows as a buzz message from him in the open chat.
        waitFor("Bob's buzz in the chat") { vm.chatMessages.value.any { it.isBuzz && it.fromId == bob.user.id } }
    }

    /** Jobs 49 and 51: contact info opens and closes; the chat menu's pin, mute, archive, clear, block, report and remove. */
    @Test fun contactInfoAndTheChatMenu() {
        vm.openContactInfo()
        // Opening the info panel is synchronous, so no wait is needed.
        assertTrue(vm.showContactInfo.value)
        vm.closeContactInfo()
        bob.socket.emitSendMessage(me, "to be cleared")
        shown("to be cleared")

        vm.togglePinCurrent()
        waitFor("pinned") { vm.openChat.value?.pinned == true }
        // 28_800_000 ms is eight hours; muting sets both the flag and mutedUntil.
        vm.muteContact(vm.openChat.value!!, 28_800_000L)
        waitFor("muted") { vm.openChat.value?.muted == true && vm.openChat.value?.mutedUntil != null }
        vm.unmuteContact(vm.openChat.value!!)
        waitFor("unmuted") { vm.openChat.value?.muted == false }
        vm.toggleArchiveCurrent()
        waitFor("archived") { vm.openChat.value?.archived == true }
        // Clearing empties the history but leaves the pin and archive flags untouched, as the
        // server check below shows.
        vm.clearChat()
        waitFor("cleared") { vm.chatMessages.value.isEmpty() }
        vm.blockCurrent()
        waitFor("blocked") { vm.openChat.value?.blocked == true }
        vm.unblockContact(vm.openChat.value!!)
        waitFor("unblocked") { vm.openChat.value?.blocked == false }
        vm.reportUser(bob.user.id, "spam", "sends ads")
        waitFor("reported") { vm.errorMessage.value == "Report sent. Thank you." }
        val onServer = runBlocking { app.api.fetchContacts() }.values.flatten().single { it.id == bob.user.id }
        // Pinned and archived are still set on the server after the clear, the block and unblock,
        // and the report.
        assertEquals(listOf(true, true), listOf(onServer.pinned, onServer.archived))

        vm.unfriendCurrent()
        waitFor("removed") { vm.contactListItems.value.none { it.buddy.id == bob.user.id } }
    }
}
