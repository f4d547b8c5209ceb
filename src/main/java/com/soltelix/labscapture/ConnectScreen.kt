/*
 * Draws the phone's screens up to the point an event opens, each reading from and calling into
 * AppStore directly. ConnectScreen chooses sign-in, the device-key step or the event home from the
 * store's state, then lays the settings sheet, the update dialog and the device-name prompt over
 * whichever of those is showing. EventHome groups the store's events through
 * TomorrowEventsLogic.home into a hero card and live, coming and finished sections. A tap on any
 * card begins that event, and NewEventForm creates a new one. ConnectSettingsSheet keeps its
 * current page in local state, with null meaning the menu, and shows the card test screen in place
 * of the sheet while that test is open.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * What the phone shows until an event is open: sign-in, then the device key, then the event
 * home (choose, continue or create an event). The gear opens the settings sheet.
 */
@Composable
fun ConnectScreen(store: AppStore) {
    var showSettings by remember { mutableStateOf(false) }
    // Used as the key of the sign-in screen: Cancel bumps it, so SignInScreen leaves composition
    // and comes back with fresh state.
    var signInRound by remember { mutableIntStateOf(0) }
    when {
        // Sign-in is tested first, so the key step and the event home only ever show to a
        // signed-in store.
        !store.isSignedIn() -> key(signInRound) { SignInScreen(store, onCancel = { signInRound++ }, onSignedIn = {}) }
        store.deviceKey == null || store.needsKey() -> DeviceKeyStep(store)
        else -> EventHome(store, onOpenSettings = { showSettings = true })
    }
    // These are drawn after the when, so the sheet and both dialogs appear over whichever of the
    // three screens is showing.
    if (showSettings) ConnectSettingsSheet(store, onDismiss = { showSettings = false })
    UpdateAvailableDialog(store)
    if (store.showNamePrompt) {
        // Dismiss clears the store flag; the dialog's Save also calls dismiss after saving, so
        // saving closes the prompt too.
        DeviceNameDialog(store.rename.label, ConnectScreenSaveDeviceLabelClosure(store)) { store.showNamePrompt = false }
    }
}

/** Signed in, but without a device key for the account: what enrolment answered, and Retry. */
@Composable
private fun DeviceKeyStep(store: AppStore) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        BrandWordmark(false)
        // A null caption draws no line.
        AccountNaming.caption(store.accountName)?.let { Text(it, color = Ink, fontSize = 15.sp) }
        // While enrolment runs only the spinner shows; otherwise the notice built from enrolNotice
        // and a Retry that starts enrol again.
        if (store.enrolling) {
            CircularProgressIndicator(color = Teal)
        } else {
            Text(AutoEnrol.noKeySentence(store.enrolNotice), color = Ink, fontSize = 15.sp, modifier = Modifier.testTagId("connect.key.notice"))
            Button(onClick = { store.enrol() }, colors = Brand.filledColors(), modifier = Modifier.fillMaxWidth().testTagId("connect.key.retry")) {
                Text(tr("Retry", "Reintentar", "Réessayer", "Tentar de novo", "Erneut versuchen"))
            }
        }
        // Sign-out is offered whether or not enrolment is running.
        TextButton(onClick = { store.signOut() }, modifier = Modifier.testTagId("connect.key.signOut")) { Text(SIGN_OUT) }
    }
}

/** The event home: continue the last event, the live, coming and finished ones, and a new one. */
@Composable
private fun EventHome(store: AppStore, onOpenSettings: () -> Unit) {
    // Local to this composition: once set it stays true until EventHome leaves, and the home is
    // recomputed with it on each recomposition.
    var showAllFinished by remember { mutableStateOf(false) }
    val home = TomorrowEventsLogic.home(store.events, store.lastEvent, "", showAllFinished)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(TomorrowCopy.EVENTS, color = Ink, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onOpenSettings, modifier = Modifier.testTagId("connect.settings")) {
                Icon(Icons.Filled.Settings, contentDescription = null, tint = Ink)
            }
        }
        AccountNaming.caption(store.accountName)?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
        store.eventsNote?.let { Text(it, color = Brand.warnText, fontSize = 13.sp, modifier = Modifier.testTagId("connect.events.note")) }
        store.beginError?.let { Text(it, color = Stranded, fontSize = 13.sp, modifier = Modifier.testTagId("connect.begin.error")) }
        if (home.empty) Text(AccountNaming.connectedNoEvents(store.accountName), color = Ink, modifier = Modifier.testTagId("connect.events.empty"))
        // The hero card's caption depends on its time bucket: an ACTIVE event reads as
        // continue-live, any other as plain continue.
        home.hero?.let { EventCard(store, it, if (it.timeBucket == EventDto.TimeBucket.ACTIVE) TomorrowCopy.CONTINUE_LIVE else TomorrowCopy.CONTINUE) }
        EventSection(store, TomorrowCopy.LIVE_NOW, home.live)
        EventSection(store, TomorrowCopy.COMING_UP, home.soon)
        EventSection(store, TomorrowCopy.FINISHED, home.done)
        // The button shows only while the home offers it; the count shown is the full number of
        // finished events.
        if (home.showAllOffered) {
            TextButton(onClick = { showAllFinished = true }) { Text(TomorrowCopy.showAll(home.doneTotal)) }
        }
        NewEventForm(store)
    }
}

@Composable
private fun EventSection(store: AppStore, title: String, events: List<EventDto>) {
    // An empty section draws nothing, not even its heading.
    if (events.isEmpty()) return
    SettingsGroupHeading(title)
    events.forEach { EventCard(store, it, null) }
}

/** One event; a tap opens it. */
@Composable
private fun EventCard(store: AppStore, ev: EventDto, caption: String?) {
    // The tap hands the event to beginNow; a failure there comes back as store.beginError, shown
    // near the top of the home.
    Card(
        onClick = { store.beginNow(ev) },
        modifier = Modifier.fillMaxWidth().testTagId("connect.event.${ev.id}"),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White, contentColor = Ink),
    ) {
        Column(Modifier.padding(16.dp)) {
            caption?.let { Text(it, color = Brand.tealText, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            Text(ev.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Blank parts are dropped before joining, so with a blank client only the time shows,
            // with no dangling separator.
            val sub = listOf(ev.clientName, TomorrowEventsLogic.when_(ev)).filter { it.isNotBlank() }.joinToString(" · ")
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            // Shows a stats line only when the logic returns one.
            TomorrowEventsLogic.line(ev, TomorrowEventsLogic.stats(ev))?.let { Text(it, fontSize = 12.sp) }
        }
    }
}

/** A new one-day event for today, with the recent clients to pick from. */
@Composable
private fun NewEventForm(store: AppStore) {
    // Both fields are local and are cleared right after createEvent is called; the button needs a
    // non-blank name but accepts a blank client.
    var name by remember { mutableStateOf("") }
    var clientName by remember { mutableStateOf("") }
    SettingsGroupHeading(TomorrowCopy.NEW_EVENT)
    OutlinedTextField(
        value = name, onValueChange = { name = it }, singleLine = true,
        label = { Text(tr("Event name", "Nombre del evento", "Nom de l’événement", "Nome do evento", "Eventname")) },
        modifier = Modifier.fillMaxWidth().testTagId("connect.new.name"),
    )
    OutlinedTextField(
        value = clientName, onValueChange = { clientName = it }, singleLine = true,
        label = { Text(tr("Client", "Cliente", "Client", "Cliente", "Kunde")) },
        modifier = Modifier.fillMaxWidth().testTagId("connect.new.client"),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each recent client is a shortcut that overwrites the client field.
        RecentClients.names(store.events, store.lastEvent).forEach {
            TextButton(onClick = { clientName = it }) { Text(it) }
        }
    }
    Button(
        onClick = { store.createEvent(name, clientName); name = ""; clientName = "" },
        enabled = name.isNotBlank(),
        colors = Brand.filledColors(),
        modifier = Modifier.fillMaxWidth().testTagId("connect.new.create"),
    ) { Text(TomorrowCopy.NEW_EVENT) }
}

/** Names this phone: after enrolment, and from the About page. */
@Composable
private fun DeviceNameDialog(current: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // Seeded from current only when the dialog first enters composition; later changes to current
    // do not reset what the user is typing.
    var name by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AboutDeviceName.TITLE) },
        text = {
            OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, modifier = Modifier.testTagId("settings.deviceName.field"))
        },
        confirmButton = {
            TextButton(onClick = { onSave(name); onDismiss() }, modifier = Modifier.testTagId("settings.deviceName.save")) { Text(SAVE) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.sign_in_cancel)) } },
    )
}

/**
 * The settings sheet: the menu of [SettingsPage]s with their values, and each page. [start] opens
 * it on a page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectSettingsSheet(store: AppStore, onDismiss: () -> Unit, start: SettingsPage? = null) {
    val context = LocalContext.current
    // Null is the menu; a non-null start opens the sheet directly on that page.
    var page by remember { mutableStateOf(start) }
    // Kept as MutableState objects rather than delegated properties so the closures below can be
    // handed them and write to them.
    val sourceRefusal = remember { mutableStateOf<String?>(null) }
    val showCardTest = remember { mutableStateOf(false) }
    var editName by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }
    // The card test replaces the whole sheet; the state above is remembered before this return, so
    // closing the test brings back the sheet on the same page.
    if (showCardTest.value) {
        CardTestScreen(onClose = { showCardTest.value = false })
        return
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back appears only on a page and returns to the menu.
                if (page != null) TextButton(onClick = { page = null }, modifier = Modifier.testTagId("settings.back")) { Text("‹") }
                Text(page?.let { stringResource(it.titleRes) } ?: SETTINGS, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            when (page) {
                null -> {
                    val values = SettingsValues.menu(store.enabledSources, store.keepScreenOn, false, store.printBox.printingEnabled, BuildConfig.VERSION_NAME)
                    SettingsGroup {
                        // Every page gets a row, with a divider between rows but not before the
                        // first; Diagnostics shows no value.
                        SettingsPage.entries.forEachIndexed { i, p ->
                            if (i > 0) SettingsDivider()
                            val value = when (p) {
                                SettingsPage.SOURCES -> values.sources
                                SettingsPage.DURING -> values.during
                                SettingsPage.PRINTING -> values.printing
                                SettingsPage.DIAGNOSTICS -> null
                                SettingsPage.ABOUT -> values.about
                            }
                            SettingsRow(stringResource(p.titleRes), value, Modifier.clickable { page = p }.testTagId("settings.page.${p.name.lowercase()}"))
                        }
                    }
                }
                SettingsPage.SOURCES -> {
                    // The toggles closure may write a refusal message into sourceRefusal, which
                    // then shows as a footnote under the group.
                    SettingsGroup { ConnectScreenCaptureSourceTogglesClosure(store, store.enabledSources.size, sourceRefusal, showCardTest)(this) }
                    sourceRefusal.value?.let { SettingsFootnote(it, Stranded, "settings.source.refusal") }
                }
                SettingsPage.DURING -> {
                    SettingsGroup {
                        SettingsToggle(
                            DuringEventCopy.KEEP_SCREEN_ON_TITLE, store.keepScreenOn, store::updateKeepScreenOn,
                            "settings.keepScreenOn", DuringEventCopy.KEEP_SCREEN_ON_SUBTITLE,
                        )
                    }
                    SaveToPhoneRows(store.savePhoneShots, store.phoneCameraEnabled, store.savePhoneNotice, store::updateSavePhoneShots)
                }
                SettingsPage.PRINTING -> PrintingPage(store)
                SettingsPage.DIAGNOSTICS -> SettingsGroup { ConnectScreenTestingRowsClosure(store, context, showCardTest)(this) }
                SettingsPage.ABOUT -> {
                    // The row joins the name and, while a rename is pending, the waiting text,
                    // skipping whichever is null.
                    val shown = AboutDeviceNameDisplay.make(store.rename.label, store.rename.pending)
                    SettingsGroup {
                        SettingsRow(
                            AboutDeviceName.TITLE,
                            listOfNotNull(shown?.name, AboutDeviceNameDisplay.WAITING_TEXT.takeIf { shown?.waiting == true }).joinToString(" · "),
                            Modifier.clickable { editName = true }.testTagId("settings.deviceName"),
                        )
                        SettingsDivider()
                        SettingsRow(VERSION, SettingsValues.about(BuildConfig.VERSION_NAME))
                    }
                    // Shown while the store reports the last rename as refused.
                    if (store.renameRefused) SettingsFootnote(AboutDeviceNameDisplay.NAME_TAKEN_MESSAGE, Stranded, "settings.deviceName.taken")
                    // The current choice is marked with a check; tapping a row passes that choice
                    // to AppLanguage.choose.
                    val language = AppLanguage.choice(context)
                    SettingsGroup(LANGUAGE) {
                        LanguageChoice.entries.forEachIndexed { i, choice ->
                            if (i > 0) SettingsDivider()
                            SettingsRow(
                                LanguageCopy.choiceName(choice),
                                LanguageCopy.AUTO_HINT.takeIf { choice == LanguageChoice.AUTO },
                                Modifier.clickable { AppLanguage.choose(context, choice) }.testTagId("settings.language.${choice.name.lowercase()}"),
                                trailing = { if (choice == language) Text("✓", color = Teal) },
                            )
                        }
                    }
                    SettingsGroup {
                        // Sign-out only raises the confirmation dialog; nothing is signed out
                        // until it is confirmed.
                        SettingsAction(SIGN_OUT, { confirmSignOut = true }, "settings.signOut", tint = Stranded)
                    }
                }
            }
        }
    }
    // Both dialogs sit outside the bottom sheet, so they draw over it.
    if (editName) DeviceNameDialog(store.rename.label, ConnectScreenSaveDeviceLabelClosure(store)) { editName = false }
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            text = { Text(SignOutCopy.message(store.signedInAccount, store.accountName)) },
            confirmButton = {
                TextButton(onClick = { confirmSignOut = false; onDismiss(); store.signOut() }, modifier = Modifier.testTagId("settings.signOut.confirm")) {
                    Text(SIGN_OUT, color = Stranded)
                }
            },
            dismissButton = { TextButton(onClick = { confirmSignOut = false }) { Text(stringResource(R.string.sign_in_cancel)) } },
        )
    }
}

/**
 * Each is a getter, so every read calls tr afresh rather than keeping one stored string.
 */
private val SIGN_OUT get() = tr("Sign out", "Cerrar sesión", "Se déconnecter", "Sair", "Abmelden")
private val SETTINGS get() = tr("Settings", "Ajustes", "Réglages", "Configurações", "Einstellungen")
private val LANGUAGE get() = tr("Language", "Idioma", "Langue", "Idioma", "Sprache")
private val VERSION get() = tr("Version", "Versión", "Version", "Versão", "Version")
private val SAVE get() = tr("Save", "Guardar", "Enregistrer", "Salvar", "Speichern")
