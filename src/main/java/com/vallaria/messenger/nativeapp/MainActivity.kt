/*
 * Hosts the whole app UI in one activity and sends everything that arrives from outside into
 * AppViewModel. Outside input includes profile share links, share sheets, notification taps and
 * incoming-call notifications. onCreate runs in a fixed order: it asks for first-launch
 * permissions, handles the launch intent, then watches the active call to keep picture-in-picture
 * settings current, and finally builds the Compose tree. A lifecycle observer inside that tree
 * starts the session and the app lock on each foreground. isInPipMode and appLocked are Compose
 * state that RootNav reads. Every handled intent has its action, data or extras cleared so the
 * same intent is not acted on twice.
 */
package com.vallaria.messenger.nativeapp

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.ChatMediaDraft
import com.vallaria.messenger.nativeapp.data.ProfileShareLink
import com.vallaria.messenger.nativeapp.data.SharedContentDraft
import com.vallaria.messenger.nativeapp.push.YoyoNotificationHelper
import com.vallaria.messenger.nativeapp.ui.RootNav
import com.vallaria.messenger.nativeapp.ui.theme.YoyoTheme
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {

    /**
     * Created through viewModels(), so the same AppViewModel instance outlives configuration
     * changes and is the one handed to RootNav.
     */
    internal val vm: AppViewModel by viewModels()

    /** True while shrunk into a floating PiP window. */
    var isInPipMode by mutableStateOf(false)
        private set

    /** True while the app lock screen is shown and the user has not unlocked yet. */
    internal var appLocked by mutableStateOf(false)
        private set

    companion object {
        /**
         * Notification and call intents are read with these keys. The open-chat keys are also
         * accepted as strings, and as the looser keys "peerId", "fromId", "messageId" and
         * "roomId".
         */
        const val ACTION_INCOMING_CALL = "com.vallaria.messenger.nativeapp.INCOMING_CALL"
        const val EXTRA_INCOMING_CALL = "incoming_call"
        const val EXTRA_CALL_PEER_ID = "call_peer_id"
        const val EXTRA_CALL_FROM_NAME = "call_from_name"
        const val EXTRA_CALL_FROM_YAHOO_ID = "call_from_yahoo_id"
        const val EXTRA_CALL_IS_VIDEO = "call_is_video"
        const val EXTRA_OPEN_CHAT_PEER_ID = "open_chat_peer_id"
        const val EXTRA_OPEN_CHAT_MESSAGE_ID = "open_chat_message_id"
        const val EXTRA_OPEN_CHAT_ROOM_ID = "open_chat_room_id"

        /**
         * Private preferences file that holds only the flag recording that the first-launch
         * permission prompt has run.
         */
        private const val PREFS_PERMS = "yoyo_permissions"
        private const val KEY_FIRST_LAUNCH_PERMS_ASKED = "first_launch_perms_asked"

        /**
         * A portrait 9:16 ratio, shared by updatePipParams and tryEnterPip so both PiP paths give
         * the same window shape.
         */
        private val PIP_ASPECT = Rational(9, 16)
    }

    /**
     * Registered while the activity is being constructed, because result launchers must exist
     * before the activity is STARTED.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The result map is ignored: the flag is set whether or not anything was granted, so the
        // prompt never repeats. The view model then re-reads the real grant state.
        getSharedPreferences(PREFS_PERMS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_FIRST_LAUNCH_PERMS_ASKED, true)
            .apply()
        vm.refreshPermissions()
    }

    // --------------------------------------------------------------------
    // Lifecycle
    // --------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // An activity recreated while already in PiP starts with the correct flag, instead of
        // waiting for a mode-change callback.
        isInPipMode = isInPictureInPictureMode

        requestFirstLaunchPermissionsIfNeeded()
        // Handles only a fresh start's intent; a restored activity handled it before. Later
        // deliveries come through onNewIntent.
        if (savedInstanceState == null) handleIncomingIntent(intent)

        // Retune PiP params whenever a video call starts/ends.
        lifecycleScope.launch {
            // Collection pauses when the activity stops and resumes on the next start, so PiP
            // params are refreshed again after returning to the foreground.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.activeCall.collect { call ->
                    val isVideo = call?.kind == CallKind.VIDEO
                    // A call whose kind is VIDEO enables auto-enter on Android 12+. A voice call
                    // or no call (null) disables it.
                    updatePipParams(isVideo)
                    // If the call ended while we were in PiP, close the window.
                    if (!isVideo && isInPictureInPictureMode) {
                        // Once the video call ends while the app is shrunk to a PiP window, the
                        // activity is finished rather than left as an empty floating window.
                        finish()
                    }
                }
            }
        }

        setContent {
            val mode by vm.themeMode.collectAsState()
            YoyoTheme(mode) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Foreground/background transitions drive session bootstrap and the app lock.
                    DisposableEffect(Unit) {
                        val observer = LifecycleEventObserver { _, event ->
                            when (event) {
                                Lifecycle.Event.ON_START -> {
                                    // Session bootstrap and the unlock check run only for a
                                    // signed-in user. onAppForeground runs on every start.
                                    if (vm.isLoggedIn.value) {
                                        vm.bootstrapSession()
                                        maybeRequireAppUnlock()
                                    }
                                    vm.onAppForeground()
                                }
                                Lifecycle.Event.ON_STOP -> {
                                    // While the PiP window is showing, the call stays visible, so
                                    // stopping in that state is not reported to the view model as
                                    // going to the background.
                                    if (!isInPictureInPictureMode) {
                                        vm.onAppBackground()
                                    }
                                }
                                else -> Unit
                            }
                        }
                        lifecycle.addObserver(observer)
                        onDispose {
                            lifecycle.removeObserver(observer)
                        }
                    }
                    // The lambda lets RootNav show the biometric prompt again, for example after
                    // the user dismissed it and the lock screen is still up.
                    RootNav(vm, isInPipMode, appLocked) { showUnlockPrompt() }
                }
            }
        }
    }

    // --------------------------------------------------------------------
    // Picture-in-Picture
    // --------------------------------------------------------------------

    /** Called by the system when the user is about to leave the activity. */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Below Android 12, enter PiP explicitly when the user leaves;
        // on Android 12+ auto-enter is configured through updatePipParams.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // tryEnterPip checks for an active video call itself, so leaving during a voice call
            // or with no call does nothing.
            tryEnterPip()
        }
    }

    /**
     * PiP mode changed. Runs for entering (true) and exiting (false) PiP.
     */
    @Suppress("DEPRECATION")
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Mirrors the system flag into Compose state so RootNav can switch between full and PiP
        // layouts.
        this.isInPipMode = isInPictureInPictureMode

        // Expanding from PiP back to full screen counts as a foreground event. The STARTED check
        // skips this when the PiP window was simply closed while the activity is below STARTED.
        if (!isInPictureInPictureMode && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            vm.onAppForeground()
        }
    }

    /**
     * Refresh the PictureInPictureParams with the current video-call state.
     * Call this from [lifecycleScope] whenever [AppViewModel.activeCall] changes.
     */
    fun updatePipParams(enabled: Boolean) {
        // Does nothing on devices without the PiP feature, so this is safe to call on every
        // activeCall emission.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(PIP_ASPECT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Auto-enter and seamless resize exist only on Android 12+. On older versions only the
            // aspect ratio is set, and entry happens manually in onUserLeaveHint.
            builder.setAutoEnterEnabled(enabled)
            builder.setSeamlessResizeEnabled(true)
        }
        setPictureInPictureParams(builder.build())
    }

    private fun tryEnterPip() {
        // Enters PiP only when not already in it, a video call is active and the device supports
        // PiP. Each guard returns silently.
        if (isInPictureInPictureMode) return
        if (vm.activeCall.value?.kind != CallKind.VIDEO) return
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(PIP_ASPECT)
            .build()
        @Suppress("DEPRECATION")
        enterPictureInPictureMode(params)
    }

    // --------------------------------------------------------------------
    // Intent handling (cold start & singleTop deliveries)
    // --------------------------------------------------------------------

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent() returns this delivery and not the
        // original launch intent.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return

        // Handlers are tried in order, and the first one that accepts the intent consumes it. The
        // order is profile link, then share, then incoming call or notification tap.
        if (handleProfileDeepLink(intent)) return

        // Shared content arrives as ACTION_SEND / ACTION_SEND_MULTIPLE.
        if (handleShareIntent(intent)) return

        // Counts as a call when either the dedicated action or the boolean extra is present, so
        // callers that set only one of them still match.
        val isIncomingCall =
            intent.action == ACTION_INCOMING_CALL ||
                intent.getBooleanExtra(EXTRA_INCOMING_CALL, false)

        if (!isIncomingCall) {
            val openPeerId = resolveOpenChatPeerId(intent)
            val messageId = resolveOpenChatMessageId(intent)
            val roomId = resolveOpenChatRoomId(intent)
            // A chat opens for a valid peer or a valid room. For example, peer -1 with room 7
            // still calls openFromNotification(-1, messageId, 7).
            if (openPeerId > 0 || (roomId != null && roomId > 0)) {
                vm.openFromNotification(openPeerId, messageId, roomId)
                // Both the named keys and the loose keys are removed, so a recreated activity that
                // re-reads this intent finds nothing and does not reopen the chat.
                intent.removeExtra(EXTRA_OPEN_CHAT_PEER_ID)
                intent.removeExtra(EXTRA_OPEN_CHAT_MESSAGE_ID)
                intent.removeExtra(EXTRA_OPEN_CHAT_ROOM_ID)
                intent.removeExtra("peerId")
                intent.removeExtra("fromId")
                intent.removeExtra("messageId")
                intent.removeExtra("roomId")
                intent.removeExtra("type")
            }
            return
        }

        // Uses the call peer extra when it is positive, else the open-chat peer extra as an int.
        // When both are missing the result is -1.
        val peerId = intent.getIntExtra(EXTRA_CALL_PEER_ID, -1).takeIf { it > 0 }
            ?: intent.getIntExtra(EXTRA_OPEN_CHAT_PEER_ID, -1)
        // A missing caller name falls back to "Someone". A missing fromYahooId string becomes
        // empty rather than null.
        val fromName = intent.getStringExtra(EXTRA_CALL_FROM_NAME) ?: "Someone"
        val fromYahooId = intent.getStringExtra(EXTRA_CALL_FROM_YAHOO_ID).orEmpty()
        val isVideo = intent.getBooleanExtra(EXTRA_CALL_IS_VIDEO, false)

        if (peerId > 0) {
            vm.presentIncomingCallFromNotification(peerId, fromName, isVideo, fromYahooId)
            // The call is now shown in the app, so its notification is removed for that peer.
            YoyoNotificationHelper.cancelCall(this, peerId)
        } else {
            // A call intent without a usable peer still brings the app forward, but no call screen
            // is presented.
            vm.onAppForeground()
        }
        intent.removeExtra(EXTRA_INCOMING_CALL)
        intent.removeExtra(EXTRA_CALL_PEER_ID)
        intent.removeExtra(EXTRA_OPEN_CHAT_PEER_ID)
        // Resetting the action to MAIN means a second pass over this intent no longer counts it as
        // an incoming call.
        intent.action = Intent.ACTION_MAIN
    }

    /** Handle a profile share link opened through ACTION_VIEW. */
    private fun handleProfileDeepLink(intent: Intent): Boolean {
        if (intent.action != Intent.ACTION_VIEW) return false
        // When parseYahooId returns null, the intent is left untouched and handling falls through
        // to the share check.
        val yahooId = ProfileShareLink.parseYahooId(intent.data) ?: return false
        vm.openAddContactFromDeepLink(yahooId)
        intent.action = Intent.ACTION_MAIN
        // Clearing the data stops the same link from opening the add-contact flow again on
        // re-delivery.
        intent.data = null
        return true
    }

    /** Read an ACTION_SEND / ACTION_SEND_MULTIPLE intent into a staged share draft. */
    private fun handleShareIntent(intent: Intent): Boolean {
        val action = intent.action ?: return false
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return false

        // Collects text first and subject second, each trimmed, and drops blank values. Text that
        // is only whitespace therefore contributes nothing.
        val texts = buildList {
            intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()?.let { if (it.isNotEmpty()) add(it) }
            intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim()?.let { if (it.isNotEmpty()) add(it) }
        }
        val streams = mutableListOf<Uri>()

        when (action) {
            Intent.ACTION_SEND -> {
                @Suppress("DEPRECATION")
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }
                if (uri != null) streams.add(uri)
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                @Suppress("DEPRECATION")
                val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                }
                // A null list counts as empty.
                streams.addAll(uris.orEmpty())
            }
        }

        // With neither text nor media, false is returned and the intent goes on to the call and
        // notification checks.
        if (streams.isEmpty() && texts.isEmpty()) return false

        // The media is read off the main thread. URIs that fail to read are skipped, so the draft
        // may hold fewer items than were shared.
        lifecycleScope.launch {
            val drafts = withContext(Dispatchers.IO) { streams.mapNotNull(::readSharedMedia) }
            if (drafts.isNotEmpty() || texts.isNotEmpty()) vm.stageSharedContent(SharedContentDraft(texts, drafts))
        }
        intent.action = Intent.ACTION_MAIN
        intent.removeExtra(Intent.EXTRA_TEXT)
        intent.removeExtra(Intent.EXTRA_SUBJECT)
        intent.removeExtra(Intent.EXTRA_STREAM)
        // Share intents can also carry their URIs in clipData, so that is cleared along with the
        // stream extra.
        intent.clipData = null
        return true
    }

    /**
     * Any exception thrown while reading gives null. The `return null` inside the inline lambda
     * returns straight from this function when openInputStream gives null. The whole file is read
     * into memory. A URI naming this app's own files (its data folder or its file provider) is not
     * read.
     */
    private fun readSharedMedia(uri: Uri): ChatMediaDraft? = runCatching {
        if (uri.authority == "$packageName.fileprovider" ||
            (uri.scheme == "file" && File(uri.path.orEmpty()).canonicalPath.startsWith(dataDir.canonicalPath))
        ) return null
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        // Without a resolver type, a URI ending in .mp4 or .mov (any case) becomes "video/mp4" and
        // anything else "image/jpeg". For example, ".../clip.MOV" maps to video/mp4.
        val mime = contentResolver.getType(uri)
            ?: if (uri.toString().endsWith(".mp4", true) || uri.toString().endsWith(".mov", true)) {
                "video/mp4"
            } else {
                "image/jpeg"
            }
        val id = "share-${UUID.randomUUID()}"
        // Keeps the text after the last '/' of the last path segment. For example, "DCIM/b.jpg"
        // gives "b.jpg". With no segment, a fixed name is chosen from the MIME type.
        val name = uri.lastPathSegment?.substringAfterLast('/')
            ?: if (mime.startsWith("video/")) "shared-video.mp4" else "shared-image.jpg"
        ChatMediaDraft(
            id,
            bytes,
            name,
            mime,
            uri.toString(),
        )
    }.getOrNull()

    /**
     * Tries, in order, the int extra, the same key as a string, "peerId" and "fromId", each
     * accepted only if positive. An absent int (-1) with the string "42" gives 42. Returns -1 when
     * nothing matches.
     */
    private fun resolveOpenChatPeerId(intent: Intent): Int {
        val extra = intent.getIntExtra(EXTRA_OPEN_CHAT_PEER_ID, -1).takeIf { it > 0 }
        if (extra != null) return extra
        val stringExtra = intent.getStringExtra(EXTRA_OPEN_CHAT_PEER_ID)?.toIntOrNull()
        if (stringExtra != null && stringExtra > 0) return stringExtra
        val altPeer = intent.getStringExtra("peerId")?.toIntOrNull()
        if (altPeer != null && altPeer > 0) return altPeer
        val legacyFromId = intent.getStringExtra("fromId")?.toIntOrNull()
        if (legacyFromId != null && legacyFromId > 0) return legacyFromId
        return -1
    }

    /**
     * Same precedence as the peer lookup, with "messageId" as the only loose key. Returns null,
     * not -1, when nothing is found.
     */
    private fun resolveOpenChatMessageId(intent: Intent): Int? {
        val extra = intent.getIntExtra(EXTRA_OPEN_CHAT_MESSAGE_ID, -1).takeIf { it > 0 }
        if (extra != null) return extra
        val stringExtra = intent.getStringExtra(EXTRA_OPEN_CHAT_MESSAGE_ID)?.toIntOrNull()
        if (stringExtra != null && stringExtra > 0) return stringExtra
        val altMessage = intent.getStringExtra("messageId")?.toIntOrNull()
        if (altMessage != null && altMessage > 0) return altMessage
        return null
    }

    /**
     * Same pattern with "roomId". Returns null when absent or not positive.
     */
    private fun resolveOpenChatRoomId(intent: Intent): Int? {
        val extra = intent.getIntExtra(EXTRA_OPEN_CHAT_ROOM_ID, -1).takeIf { it > 0 }
        if (extra != null) return extra
        val stringExtra = intent.getStringExtra(EXTRA_OPEN_CHAT_ROOM_ID)?.toIntOrNull()
        if (stringExtra != null && stringExtra > 0) return stringExtra
        val altRoom = intent.getStringExtra("roomId")?.toIntOrNull()
        if (altRoom != null && altRoom > 0) return altRoom
        return null
    }

    // --------------------------------------------------------------------
    // Permissions
    // --------------------------------------------------------------------

    private fun requestFirstLaunchPermissionsIfNeeded() {
        val prefs = getSharedPreferences(PREFS_PERMS, Context.MODE_PRIVATE)
        // Only prompt once; afterwards just re-read the current grant state.
        if (prefs.getBoolean(KEY_FIRST_LAUNCH_PERMS_ASKED, false)) {
            // After the first launch, the prompt is never shown again. The view model only
            // re-reads current grants.
            vm.refreshPermissions()
            return
        }
        // Media permissions depend on the SDK version: granular read permissions plus
        // notifications on Android 13+, and broad storage read below it.
        val perms = buildList {
            addIfMissing("android.permission.CAMERA")
            addIfMissing("android.permission.RECORD_AUDIO")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                addIfMissing("android.permission.POST_NOTIFICATIONS")
                addIfMissing("android.permission.READ_MEDIA_IMAGES")
                addIfMissing("android.permission.READ_MEDIA_AUDIO")
            } else {
                addIfMissing("android.permission.READ_EXTERNAL_STORAGE")
            }
        }
        if (perms.isEmpty()) {
            // When everything is already granted, the flag is set without showing a prompt, which
            // also ends the first-launch path.
            prefs.edit().putBoolean(KEY_FIRST_LAUNCH_PERMS_ASKED, true).apply()
            vm.refreshPermissions()
        } else {
            permissionLauncher.launch(perms.toTypedArray())
        }
    }

    /**
     * Adds a permission to the request list only when it is not already granted, so the prompt
     * lists only what is missing.
     */
    private fun MutableList<String>.addIfMissing(perm: String) {
        if (ContextCompat.checkSelfPermission(this@MainActivity, perm) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            add(perm)
        }
    }

    // --------------------------------------------------------------------
    // App lock
    // --------------------------------------------------------------------

    internal fun maybeRequireAppUnlock() {
        // No lock while in PiP, so an ongoing video call window is never covered by the prompt.
        if (isInPictureInPictureMode) return
        // When the view model says no lock is needed, any lock state is cleared and the unlock
        // time is recorded.
        if (!vm.needsAppLock()) {
            appLocked = false
            vm.markAppUnlockedNow()
            return
        }
        appLocked = true
        showUnlockPrompt()
    }

    internal fun showUnlockPrompt() {
        // Returns early only when the screen is neither locked nor has the lock setting on.
        if (!appLocked && !vm.isAppLockEnabled()) return
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        // Without any usable biometric or device credential, the lock is switched off.
        if (BiometricManager.from(this).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
            appLocked = false
            vm.setAppLockEnabled(false)
            vm.markAppUnlockedNow()
            return
        }
        val executor = ContextCompat.getMainExecutor(this)
        val prompt = BiometricPrompt(
            this,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                // Only success clears the lock. Errors and cancellation leave appLocked true, and
                // RootNav can retry through showUnlockPrompt.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    appLocked = false
                    vm.markAppUnlockedNow()
                }
            },
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock YOYO")
            .setSubtitle("Confirm it is you to open chats")
            .setAllowedAuthenticators(authenticators)
            .build()
        prompt.authenticate(info)
    }
}
