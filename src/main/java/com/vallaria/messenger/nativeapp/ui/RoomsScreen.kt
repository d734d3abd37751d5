/*
 * Shows the rooms tab with two lists split from one rooms list: "My rooms", for rooms the user is
 * a member or owner of that are not hidden, and "Discover" for all the rest. The screen holds only
 * UI state: the chosen tab, the search text, which dialog is open and which row menu is open. Data
 * and results come in through its parameters, and requests go out through its callbacks. Choosing
 * a tab asks for that tab's list. CreateRoomDialog sends through CreateRoomSubmitAction and closes
 * itself once the busy and error parameters report a finished create. JoinRoomDialog uses a
 * checkbox to choose between the public and private join callbacks.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.RoomSummary
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurple
import com.vallaria.messenger.nativeapp.ui.theme.yoyoScreenBackground

/**
 * The "Rooms" tab: the rooms the user belongs to, and a directory of the others with search.
 * Creating a room (optionally inviting people by Yahoo ID) and joining one by its number happen in
 * dialogs.
 */
@Composable
fun RoomsScreen(
    rooms: List<RoomSummary>,
    createRoomBusy: Boolean,
    createRoomError: String?,
    onCreateRoom: (String, String, String, Boolean, Boolean) -> Unit,
    status: String = "",
    onOpenRoom: (RoomSummary) -> Unit = {},
    onRequestJoin: (RoomSummary) -> Unit = {},
    onJoinRoom: (Int) -> Unit = {},
    onJoinPrivateRoom: (Int) -> Unit = {},
    onCreateRoomAndInvite: (String, String, String, Boolean, Boolean, List<String>) -> Unit =
        { name, description, category, isPrivate, isHidden, _ ->
            onCreateRoom(name, description, category, isPrivate, isHidden)
        },
    onSearchRooms: (String) -> Unit = {},
    onLoadPublicRooms: () -> Unit = {},
    onLoadMyRooms: () -> Unit = {},
    onForgetRoom: (RoomSummary) -> Unit = {},
    onDismissCreateRoomError: () -> Unit = {},
    onLogout: () -> Unit = {},
) {
    val yc = LocalYoyoColors.current
    // 0 is "My rooms", 1 is "Discover".
    var tab by remember { mutableIntStateOf(0) }
    // The search text lives at screen level, so it survives switching to "My rooms" and back.
    var query by remember { mutableStateOf("") }
    var showCreate by remember { mutableStateOf(false) }
    var showJoin by remember { mutableStateOf(false) }
    // The room whose "remove from list" menu is open.
    var menuRoomId by remember { mutableStateOf<Int?>(null) }

    // Each tab asks for its own list when it is shown.
    LaunchedEffect(tab) {
        // Runs on first composition and again on every tab change, but not when rooms changes, so
        // the lists are not reloaded after each update.
        if (tab == 0) onLoadMyRooms() else onLoadPublicRooms()
    }

    // A room hidden from my list ("Show in my rooms" off) is still found by a search.
    val (myRooms, otherRooms) = rooms.partition { (it.isMember || it.isOwner) && !it.isHidden }

    Column(Modifier.fillMaxSize().yoyoScreenBackground()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Rooms", color = yc.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                // The status line takes no space when blank.
                if (status.isNotBlank()) Text(status, color = yc.textSecondary, fontSize = 12.sp)
            }
            IconButton(onClick = { showJoin = true }) {
                Icon(Icons.AutoMirrored.Filled.Login, contentDescription = "Join by number", tint = yc.textPrimary)
            }
            IconButton(onClick = { showCreate = true }) {
                Icon(Icons.Default.Add, contentDescription = "Create room", tint = yc.textPrimary)
            }
            // Logout is wired straight to the callback, with no confirmation step.
            IconButton(onClick = onLogout) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Log out", tint = yc.textPrimary)
            }
        }
        PrimaryTabRow(selectedTabIndex = tab, containerColor = Color.Transparent, contentColor = yc.textPrimary) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("My rooms") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Discover") })
        }
        // The search field exists only on Discover; "My rooms" filters nothing by text.
        if (tab == 1) {
            // Typing alone sends nothing; a search goes out only from the keyboard's search
            // action, with surrounding spaces trimmed.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Search rooms") },
                singleLine = true,
                leadingIcon = { Icon(Icons.Default.Search, null, tint = yc.textSecondary) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                // A blank search goes back to the public directory.
                keyboardActions = KeyboardActions(onSearch = {
                    if (query.isBlank()) onLoadPublicRooms() else onSearchRooms(query.trim())
                }),
                colors = fieldColors(),
            )
        }
        // Both the empty check and the list read the partition made above from the current rooms,
        // so they always agree.
        val shown = if (tab == 0) myRooms else otherRooms
        // The empty message depends on the tab, so an empty Discover search says "No rooms found".
        if (shown.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    if (tab == 0) "You are in no rooms yet" else "No rooms found",
                    color = yc.textSecondary,
                )
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (tab == 0) {
                    // remember keyed on onOpenRoom and room keeps the same OpenRoomAction object
                    // while both are unchanged. onRequestJoin is a no-op here because these rooms
                    // are already joined.
                    items(myRooms, key = MyRoomKey) { room ->
                        Box {
                            RoomItem(
                                summary = room,
                                onOpenRoom = remember(onOpenRoom, room) { OpenRoomAction(onOpenRoom, room) },
                                onRequestJoin = RoomItemNoOpAction,
                            )
                            // Only rooms the user merely belongs to can be dropped from the list;
                            // the owner keeps theirs.
                            if (!room.isOwner) {
                                // The "⋯" button opens the menu by storing this room's id, which
                                // closes any other row's menu.
                                TextButton(
                                    onClick = { menuRoomId = room.id },
                                    modifier = Modifier.align(Alignment.TopEnd),
                                ) { Text("⋯", color = yc.textSecondary) }
                                // Dismissing the menu clears the id, so no menu stays expanded.
                                DropdownMenu(
                                    expanded = menuRoomId == room.id,
                                    onDismissRequest = { menuRoomId = null },
                                ) {
                                    // The menu is closed before onForgetRoom runs, so it does not
                                    // stay open while the list changes.
                                    DropdownMenuItem(
                                        text = { Text("Remove from my list") },
                                        onClick = {
                                            menuRoomId = null
                                            onForgetRoom(room)
                                        },
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // Discover rows are built by index through LazyRoomItemContent, which gets the
                    // same otherRooms list the key lambda reads.
                    val content = LazyRoomItemContent(otherRooms, onOpenRoom, onRequestJoin)
                    // Keys come from DirectRoomKey for the room at each index.
                    items(otherRooms.size, key = { DirectRoomKey(otherRooms[it]) }) { index ->
                        with(content) { invoke(index) }
                    }
                }
            }
        }
    }

    // The dialog is composed only while showCreate is true, so its remembered fields start fresh
    // each time it opens.
    if (showCreate) {
        CreateRoomDialog(
            busy = createRoomBusy,
            error = createRoomError,
            onCreate = onCreateRoom,
            onCreateAndInvite = onCreateRoomAndInvite,
            onDismissError = onDismissCreateRoomError,
            onClose = { showCreate = false },
        )
    }
    // The checkbox in the dialog picks the callback: onJoinPrivateRoom when ticked, onJoinRoom
    // otherwise.
    if (showJoin) {
        JoinRoomDialog(
            onJoin = { id, isPrivate -> if (isPrivate) onJoinPrivateRoom(id) else onJoinRoom(id) },
            onClose = { showJoin = false },
        )
    }
}

/**
 * Name, description, category, private and hidden switches, and optional invitees. The dialog
 * closes by itself once a create it sent has finished without an error.
 */
@Composable
private fun CreateRoomDialog(
    busy: Boolean,
    error: String?,
    onCreate: (String, String, String, Boolean, Boolean) -> Unit,
    onCreateAndInvite: (String, String, String, Boolean, Boolean, List<String>) -> Unit,
    onDismissError: () -> Unit,
    onClose: () -> Unit,
) {
    // The fields are kept as MutableState holders rather than delegated vars, so the holders
    // themselves can be passed to CreateRoomSubmitAction.
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // New rooms start in the "General" category unless the user changes it.
    val category = remember { mutableStateOf("General") }
    val isPrivate = remember { mutableStateOf(false) }
    val isHidden = remember { mutableStateOf(false) }
    var invitees by remember { mutableStateOf("") }
    // Marks that this dialog has sent a create. Without it, the effect below would close the
    // dialog on first composition, because busy starts false and error starts null.
    var sent by remember { mutableStateOf(false) }
    // Invitees are Yahoo IDs separated by commas, spaces or new lines.
    val inviteIds = invitees.split(',', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }
    // Rebuilt only when onCreate changes; the field holders stay the same across recompositions.
    val createOnly = remember(onCreate) {
        CreateRoomSubmitAction(onCreate, name, description, category, isPrivate, isHidden)
    }
    // Rebuilt whenever the parsed invitee list changes by content, so the lambda always captures
    // the current IDs.
    val createAndInvite = remember(onCreateAndInvite, inviteIds) {
        CreateRoomSubmitAction(
            { n, d, c, p, h -> onCreateAndInvite(n, d, c, p, h, inviteIds) },
            name, description, category, isPrivate, isHidden,
        )
    }

    // For example, after a send, busy goes true and then false. If error is then null or blank,
    // the dialog closes; if an error arrives, it stays open and shows the message.
    LaunchedEffect(busy, error) {
        if (sent && !busy && error.isNullOrBlank()) onClose()
    }

    // Closing by tapping outside also clears any error, so it does not show the next time the
    // dialog opens.
    AlertDialog(
        onDismissRequest = {
            onDismissError()
            onClose()
        },
        confirmButton = {
            Button(
                onClick = {
                    onDismissError()
                    sent = true
                    if (inviteIds.isEmpty()) createOnly() else createAndInvite()
                },
                enabled = !busy && name.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = YoyoPurple),
            ) { with(CreateRoomButtonContent(busy)) { invoke() } }
        },
        dismissButton = {
            TextButton(onClick = {
                onDismissError()
                onClose()
            }) { Text("Cancel") }
        },
        title = { Text("Create room") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the name is required: the create button stays disabled while the name is
                // blank or a create is busy.
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true, colors = fieldColors())
                OutlinedTextField(description.value, { description.value = it }, label = { Text("Description") }, colors = fieldColors())
                OutlinedTextField(category.value, { category.value = it }, label = { Text("Category") }, singleLine = true, colors = fieldColors())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Private (join by request)", Modifier.weight(1f))
                    Switch(checked = isPrivate.value, onCheckedChange = { isPrivate.value = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Hidden from the directory", Modifier.weight(1f))
                    Switch(checked = isHidden.value, onCheckedChange = { isHidden.value = it })
                }
                OutlinedTextField(
                    invitees,
                    { invitees = it },
                    label = { Text("Invite (Yahoo IDs, optional)") },
                    colors = fieldColors(),
                )
                // The error is drawn in a fixed red rather than a theme color, below the invite
                // field.
                if (!error.isNullOrBlank()) Text(error, color = Color(0xFFFF6B6B), fontSize = 13.sp)
            }
        },
    )
}

/** Joins a room by its number; a private room gets a join request instead. */
@Composable
private fun JoinRoomDialog(onJoin: (Int, Boolean) -> Unit, onClose: () -> Unit) {
    // Digits only reach this text, because onValueChange filters out every other character.
    var number by remember { mutableStateOf("") }
    var isPrivate by remember { mutableStateOf(false) }
    // The id is null for empty text or for a number too large for Int, since toIntOrNull returns
    // null on overflow.
    val id = number.trim().toIntOrNull()
    // Join is enabled only for a positive id, so "0" or an empty field cannot be sent. If id is
    // somehow null on click, the handler returns before calling onJoin or onClose, and the dialog
    // stays open.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = {
                    onJoin(id ?: return@TextButton, isPrivate)
                    onClose()
                },
                enabled = id != null && id > 0,
            ) { Text("Join") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text("Join a room") },
        text = {
            Column {
                OutlinedTextField(
                    value = number,
                    onValueChange = { number = it.filter(Char::isDigit) },
                    label = { Text("Room number") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = fieldColors(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The user must say whether the room is private; the dialog does not check
                    // this itself.
                    Checkbox(checked = isPrivate, onCheckedChange = { isPrivate = it })
                    Spacer(Modifier.width(4.dp))
                    Text("It is a private room")
                }
            }
        },
    )
}
