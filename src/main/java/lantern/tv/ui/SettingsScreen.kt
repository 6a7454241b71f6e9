/*
 * Renders the TV settings form, where the user picks a source protocol, fills in the fields that
 * protocol needs and can set a new parental PIN. The form values live in remembered Compose state
 * seeded from Settings. save() checks them locally, then builds a Settings.Snapshot and passes it
 * to Api.applySettings in a coroutine, and the status line shows the returned text or the error.
 * The Categories and License buttons replace the whole form with a sub-screen through boolean
 * flags; closing a sub-screen sets a return flag, and a LaunchedEffect uses it to put focus back
 * on the button that opened it. Field shows each value as a focusable card and swaps in a real
 * text editor only after it is clicked.
 */
package lantern.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import lantern.tv.data.Access
import lantern.tv.data.Api
import lantern.tv.data.Gate
import lantern.tv.data.License
import lantern.tv.data.Settings

/**
 * The source settings: which protocol the account uses and the details it needs — Xtream Codes, a
 * Stalker portal, or a plain M3U playlist. Saving tests the new source before it goes live.
 */
private val PROVIDER_TYPES = listOf("xtream" to "Xtream Codes", "stalker" to "Stalker portal (MAC)", "m3u" to "M3U playlist")

/**
 * Any type other than "xtream" or "m3u", including "stalker" and unknown values, gets the portal
 * label. save() lowercases this label for its error, so an empty Xtream URL reports "The server
 * url is required."
 */
private fun urlLabel(type: String): String = when (type) {
    "xtream" -> "Server URL"
    "m3u" -> "Playlist URL"
    else -> "Portal URL"
}
/**
 * Picks the empty-field hint with the same three-way split as urlLabel, so label and hint always
 * agree.
 */
private fun urlPlaceholder(type: String): String = when (type) {
    "xtream" -> "http://example.com:8080"
    "m3u" -> "http://example.com/playlist.m3u"
    else -> "http://example.com/stalker_portal/c/"
}

/**
 * Access is used only to label the license button and is passed with onLicenseChanged to
 * LicenseScreen. onSaved runs only after Api.applySettings returns without throwing.
 */
@Composable
fun SettingsScreen(
    access: Access,
    onLicenseChanged: () -> Unit,
    onSaved: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Fields are seeded from Settings once and edited locally. Nothing is written back except
    // through a successful applySettings call.
    var type by remember { mutableStateOf(Settings.type) }
    var url by remember { mutableStateOf(Settings.portalUrl) }
    var mac by remember { mutableStateOf(Settings.mac) }
    var serial by remember { mutableStateOf(Settings.serial) }
    var username by remember { mutableStateOf(Settings.username) }
    var password by remember { mutableStateOf(Settings.password) }
    // The PIN field starts empty and is cleared after a successful save, so the stored PIN is
    // never shown. Empty means keep Settings.pin.
    var pin by remember { mutableStateOf("") }
    var status by remember {
        // The prompt appears only while Settings reports no configuration. Otherwise the status
        // line stays hidden, because it is drawn only when it is non-empty.
        mutableStateOf(if (!Settings.isConfigured()) "Choose your subscription's type and enter its details." else "")
    }
    // Blocks a second submission while a save is running and switches the save button's label.
    var saving by remember { mutableStateOf(false) }
    var showGroups by remember { mutableStateOf(false) }
    // Set on the way back from a sub-screen so focus returns to the button that opened it.
    var returnFromGroups by remember { mutableStateOf(false) }
    // Attached to the Categories button so focus can return to it after the sub-screen closes;
    // licenseFocus does the same for the License button.
    val groupsFocus = remember { FocusRequester() }
    var showLicense by remember { mutableStateOf(false) }
    var returnFromLicense by remember { mutableStateOf(false) }
    val licenseFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    // Validates the form, then applies it in the background; the status line reports the outcome.
    fun save() {
        // A second OK press while the coroutine is still running does nothing.
        if (saving) return
        // The MAC is normalized for every type, but only a null result for "stalker" blocks the
        // save.
        val macCheck = Settings.normalizeMac(mac)
        if (url.isBlank()) {
            status = "The ${urlLabel(type).lowercase()} is required."
            return
        }
        if (type == "stalker" && macCheck == null) {
            status = "That MAC doesn't look right — 12 hex digits, like 00:1A:79:12:34:56."
            return
        }
        if (type == "xtream" && (username.isBlank() || password.isBlank())) {
            status = "Xtream needs both a username and a password."
            return
        }
        // The input filter already keeps only digits and at most four of them, so this mainly
        // rejects short entries such as "12".
        if (pin.isNotEmpty() && !pin.matches(Regex("\\d{4}"))) {
            status = "The PIN must be 4 digits."
            return
        }
        // Changing the PIN requires Gate to be unlocked. The typed PIN is cleared so it is not
        // submitted again by accident.
        if (pin.isNotEmpty() && !Gate.isUnlocked()) {
            status = "Unlock with the current PIN before changing it."
            pin = ""
            return
        }
        // Writes the normalized MAC back into the field so it shows the form that will be stored.
        macCheck?.let { mac = it }
        saving = true
        status = "Connecting…"
        // Every check passes before saving flips, so a rejected form never shows "Connecting…".
        // status takes the try expression's value: the text returned by applySettings, or the
        // error message. The PIN is cleared only on success, so a failed attempt keeps the new PIN
        // for a retry.
        scope.launch {
            status = try {
                // Positional Snapshot arguments. Fields hidden for the current type, such as the
                // username under "m3u", are still included. The MAC falls back to Settings.mac
                // when normalization failed, which only a non-stalker type can reach, and the PIN
                // falls back to Settings.pin when left blank.
                val candidate = Settings.Snapshot(
                    type,
                    url,
                    macCheck ?: Settings.mac,
                    serial,
                    username,
                    password,
                    pin.ifEmpty { Settings.pin }
                )
                val applied = Api.applySettings(candidate)
                pin = ""
                onSaved()
                applied
            } catch (e: Exception) {
                "Couldn't connect: ${e.message ?: e.toString()}"
            }
            saving = false
        }
    }

    // Sub-screens replace the whole form. The early return comes after every remember call, so the
    // form's edits are still there when the user comes back.
    if (showGroups) {
        CategoriesScreen({ showGroups = false; returnFromGroups = true }, modifier)
        return
    }
    if (showLicense) {
        LicenseScreen(
            access,
            onLicenseChanged,
            { showLicense = false; returnFromLicense = true },
            modifier
        )
        return
    }

    // requestFocus is wrapped in runCatching because a FocusRequester that is not attached throws.
    // That happens here when License.enabled is false and the license card is absent. Resetting
    // the flag lets the next return fire the effect again.
    LaunchedEffect(returnFromLicense) {
        if (returnFromLicense) {
            runCatching { licenseFocus.requestFocus() }
            returnFromLicense = false
        }
    }
    LaunchedEffect(returnFromGroups) {
        if (returnFromGroups) {
            runCatching { groupsFocus.requestFocus() }
            returnFromGroups = false
        }
    }

    // verticalScroll lets a form taller than the screen scroll under d-pad focus. The padding
    // keeps content inside the TV overscan margins from Layout.
    Column(
        modifier
            .fillMaxSize()
            .background(Palette.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Layout.overscanH, vertical = Layout.overscanV),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Settings", color = Palette.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        Text("Subscription type", color = Palette.textDim, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Switching type only changes which fields are visible. Values typed under another
            // type are kept and still sent in the Snapshot.
            PROVIDER_TYPES.forEach { (value, label) ->
                val selected = type == value
                TypeChip(label = label, selected = selected) { type = value }
            }
        }
        Spacer(Modifier.height(14.dp))
        // Label and hint follow the selected type, while the URL value itself is shared across
        // types.
        Field(urlLabel(type), url, urlPlaceholder(type)) { url = it }
        if (type == "stalker") {
            Field("MAC address", mac, "00:1A:79:00:00:00") { mac = it }
            Field("Device serial number (optional)", serial, "Only if your provider ties the MAC to a box") { serial = it }
        } else if (type == "xtream") {
            Field("Username", username, "From your subscription") { username = it }
            Field("Password", password, "From your subscription", password = true) { password = it }
        }
        // Positional arguments make this a numeric keyboard with masking. The filter keeps digits
        // and the first four, so "12a345" becomes "1234".
        Field("New parental PIN", pin, "Leave blank to keep the current PIN", KeyboardType.NumberPassword, true) {
            pin = it.filter { c -> c.isDigit() }.take(4)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Card(
                onClick = ::save,
                modifier = Modifier.size(200.dp, 44.dp),
                colors = CardDefaults.colors(containerColor = Palette.railActive, focusedContainerColor = Palette.accent),
                scale = CardDefaults.scale(focusedScale = 1.04f)
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        if (saving) "Connecting…" else "Save & connect",
                        color = Palette.text,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Card(
                onClick = { showGroups = true },
                modifier = Modifier.size(260.dp, 44.dp).focusRequester(groupsFocus),
                colors = CardDefaults.colors(containerColor = Palette.railActive, focusedContainerColor = Palette.accent),
                scale = CardDefaults.scale(focusedScale = 1.04f)
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Categories", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        if (status.isNotEmpty()) {
            Text(status, color = Palette.textDim, fontSize = 13.sp, modifier = Modifier.padding(top = 14.dp))
        }
        Spacer(Modifier.height(20.dp))
        Text(
            "Changing the source clears the cached catalogue and watch history, which belong to the old one.",
            color = Palette.textDim,
            fontSize = 12.sp
        )
        // The button exists only when licensing is enabled. Licensed shows active; Trial shows a
        // count, with daysLeft 1 giving "1 day left" and 3 giving "3 days left"; any other Access
        // value shows that the trial ended.
        if (License.enabled) {
            Spacer(Modifier.height(20.dp))
            Card(
                onClick = { showLicense = true },
                modifier = Modifier.size(360.dp, 44.dp).focusRequester(licenseFocus),
                colors = CardDefaults.colors(containerColor = Palette.railActive, focusedContainerColor = Palette.accent),
                scale = CardDefaults.scale(focusedScale = 1.04f)
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    val licenseText = when (access) {
                        Access.Licensed -> "License: active"
                        is Access.Trial -> "License: free trial, " +
                            (if (access.daysLeft == 1) "1 day" else "${access.daysLeft} days") + " left"
                        else -> "License: free trial ended"
                    }
                    Text(licenseText, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * A selected chip keeps the accent color even when focused, while an unselected chip turns
 * railActive on focus. Both mark focus with a 2dp text-colored border.
 */
@Composable
private fun TypeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.height(40.dp),
        colors = CardDefaults.colors(
            containerColor = if (selected) Palette.accent else Palette.surface,
            focusedContainerColor = if (selected) Palette.accent else Palette.railActive
        ),
        scale = CardDefaults.scale(focusedScale = 1.04f),
        border = CardDefaults.border(
            border = Border(BorderStroke(1.dp, if (selected) Palette.accent else Palette.railActive)),
            focusedBorder = Border(BorderStroke(2.dp, Palette.text))
        )
    ) {
        Box(
            Modifier.fillMaxHeight().padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(label, color = Palette.text, fontSize = 14.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        }
    }
}

/**
 * The settings field: a focusable, clearly-bordered row that opens a real editor when you press OK.
 */
@Composable
fun Field(
    label: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit
) {
    // editing swaps the card for the text editor. hasFocus records that the editor really gained
    // focus, so the unfocused callback that arrives before the focus request cannot close it at
    // once.
    var editing by remember { mutableStateOf(false) }
    var hasFocus by remember { mutableStateOf(false) }
    val editorFocus = remember { FocusRequester() }
    val cardFocus = remember { FocusRequester() }
    // Set when the editor is closed from the keyboard, so focus goes back to the card.
    var closing by remember { mutableStateOf(false) }
    // Keyed on both flags so it runs again when either one changes. It refocuses the card only
    // when a keyboard action closed the editor.
    LaunchedEffect(editing, closing) {
        if (!editing && closing) {
            runCatching { cardFocus.requestFocus() }
            closing = false
        }
    }
    Text(label, color = Palette.textDim, fontSize = 12.sp)
    Spacer(Modifier.height(4.dp))
    val fieldShape = RoundedCornerShape(4.dp)
    val fieldModifier = Modifier.widthIn(max = 520.dp).fillMaxWidth().height(44.dp)
    if (editing) {
        // Done and Next both pass true, so closing from the keyboard sends focus back to this
        // field's card.
        val requestClose: (Boolean) -> Unit = { refocus -> editing = false; hasFocus = false; closing = refocus }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = fieldModifier
                .focusRequester(editorFocus)
                .onFocusChanged {
                    // Losing focus after having had it, for example by d-pad movement, closes the
                    // editor. It leaves closing false so focus is not pulled back to the card.
                    if (it.isFocused) hasFocus = true
                    else if (hasFocus) {
                        editing = false
                        hasFocus = false
                        closing = false
                    }
                }
                .background(Palette.surface, fieldShape)
                .border(2.dp, Palette.accent, fieldShape)
                .padding(horizontal = 12.dp, vertical = 11.dp),
            singleLine = true,
            textStyle = TextStyle(color = Palette.text, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { requestClose(true) }, onNext = { requestClose(true) }),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(Palette.accent)
        )
        // Runs each time the editor appears and moves focus into it, so input goes straight to the
        // text field.
        LaunchedEffect(Unit) { runCatching { editorFocus.requestFocus() } }
    } else {
        // The caller's modifier is applied only to the card, not to the editor.
        Card(
            onClick = { editing = true },
            modifier = fieldModifier.focusRequester(cardFocus).then(modifier),
            colors = CardDefaults.colors(containerColor = Palette.surface, focusedContainerColor = Palette.railActive),
            scale = CardDefaults.scale(focusedScale = 1.0f),
            border = CardDefaults.border(
                focusedBorder = Border(BorderStroke(2.dp, Palette.accent))
            )
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                Text(
                    when {
                        value.isEmpty() -> placeholder
                        // Masks a password with one bullet per character, so "abc" shows as "•••".
                        // An empty password field shows the dimmed hint instead.
                        password -> "•".repeat(value.length)
                        else -> value
                    },
                    color = if (value.isEmpty()) Palette.textDim else Palette.text,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(horizontal = 12.dp)
                )
            }
        }
    }
    // Adds the gap below the field in both the card and editor states, so the layout does not
    // shift when editing starts.
    Spacer(Modifier.height(14.dp))
}
