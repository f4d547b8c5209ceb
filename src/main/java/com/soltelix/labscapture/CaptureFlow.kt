/*
 * Builds the capture screen by wiring the tethered camera and the Wi-Fi card to the AppStore, and
 * by choosing which pane and sheets to show. CaptureFlow holds the screen's own state: gallery and
 * viewer visibility, open sheets, pending print requests and the session shot count. Effects keyed
 * on the active event and on the selected source set the capture callbacks and start or stop each
 * device, so every photo reaches store.handleCaptured. Each effect undoes its work in onDispose,
 * clearing callbacks, the telemetry snapshot and the keep-screen-on flag. CaptureHeader,
 * PhotoPager and RecoveryToast read store state and report user actions through callbacks.
 */
package com.soltelix.labscapture

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The capture flow: header with queue status, capture sources (phone camera, tethered
 * camera, Wi-Fi card), gallery, photo viewer and the sheets opened from them.
 */
@Composable
internal fun CaptureHeader(
    store: AppStore,
    shotCount: Int,
    onOpenQueue: () -> Unit,
    onSwitchEvent: () -> Unit,
    onOpenPreflight: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The status line has a fixed priority: pending uploads first, then the last error, then the
    // session count, and "synced" only when none of these applies.
    val q = store.queueState
    Row(
        Modifier.fillMaxWidth().background(Color.White)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping the event name switches events.
        Column(Modifier.weight(1f).clickable(onClick = onSwitchEvent).testTagId("header.switchEvent")) {
            // With no active event the name falls back to an empty string, but the column stays
            // tappable for switching events.
            Text(store.event?.name ?: "", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Aggregated queue status; the badge opens the queue sheet.
            if (q.pending > 0) {
                Row(
                    Modifier.clickable(onClick = onOpenQueue).testTagId("queue.badge"),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Colour shows whether the queue head has failed: amber while pending uploads
                    // have no failed attempts, Stranded once headAttempts is above zero.
                    Text(
                        OpQueue.headline(q.pending, q.offline, q.headAttempts),
                        color = if (q.headAttempts > 0) Stranded else Color(0xFFB26A00),
                        fontSize = 11.sp,
                    )
                    Text(">", color = Ink, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            } else if (q.lastError != null) {
                // A failure with nothing pending is still shown.
                Text(q.lastError ?: "", color = Stranded, fontSize = 11.sp, maxLines = 1)
            } else if (shotCount > 0) {
                // Singular only for exactly one, so 1 gives "1 photo sent" and 3 gives "3 photos
                // sent".
                Text(
                    "$shotCount ${if (shotCount == 1) "photo" else "photos"} sent",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                )
            } else {
                Text("synced", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
        }
        IconButton(onClick = onOpenPreflight, modifier = Modifier.testTagId("capture.preflight")) {
            Text("✅", fontSize = 20.sp)
        }
        // Server and device settings, reachable from inside a session.
        IconButton(onClick = onOpenSettings, modifier = Modifier.testTagId("capture.settings")) {
            Text("⚙", fontSize = 20.sp)
        }
    }
}

/**
 * Owns the whole capture session: the device objects are remembered once for this composition, and
 * every later branch reads the flags declared below.
 */
@Composable
fun CaptureFlow(store: AppStore) {
    val context = LocalContext.current
    // Built from the application context and remembered without keys, so one instance lives as
    // long as this composition, whatever the activity does.
    val tether = remember { TetheredCamera(context.applicationContext) }
    // Photos chosen for printing; non-null while the print sheet is open.
    var printRequests: List<PrintBox.Request>? by remember { mutableStateOf(null) }
    // Shots taken this session; the header shows the count while nothing is pending.
    var shotCount by remember { mutableIntStateOf(0) }
    val wifiCard = remember { WifiCardCamera(context.applicationContext) }
    val liveOverlay = remember { LiveOverlay() }
    var showGallery by remember { mutableStateOf(true) }
    // ID of the photo open in the viewer, or null.
    var openId: String? by remember { mutableStateOf(null) }
    var showQueue by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showPreflight by remember { mutableStateOf(false) }
    // Read on each recomposition, so the pane choice and the telemetry snapshot see the current
    // roll.
    val roll = store.roll
    // Diagnostics: expose the live capture state to telemetry snapshots.
    DisposableEffect(store, tether, wifiCard) {
        // The lambda is stored and run whenever telemetry asks for a snapshot, so it reports
        // values at that moment. The effect only re-registers it when store, tether or wifiCard
        // change.
        Telemetry.setSnapshot {
            buildMap {
                put("event", store.event?.name ?: "none")
                put("source", tether.source.name.lowercase())
                put("tether", tether.state.toString())
                put("camera", tether.connectedCameraName ?: "none")
                put("importedFromCamera", tether.importedCount)
                put("card", wifiCard.state.toString())
                put("cardImported", wifiCard.importedCount)
                put("rollCount", roll.items.size)
                put("queuePending", store.queueState.pending)
                put("queueConfirmed", store.queueState.confirmedUploadIds.size)
                put("queueHeadAttempts", store.queueState.headAttempts)
                put("queueOffline", store.queueState.offline)
                put("shotsThisSession", shotCount)
                // The offeredOnCard and queueError keys are present only when their values are
                // non-null, so their absence means none.
                tether.missedShots?.let { put("offeredOnCard", it.count) }
                store.queueState.lastError?.let { put("queueError", it) }
            }
        }
        onDispose { Telemetry.setSnapshot(null) }
    }
    // Rebind the capture callbacks whenever the active event changes. Tethered shots carry
    // the stored time correction; without an event there is no handler.
    DisposableEffect(store.event?.id) {
        // Null when no event is active, which leaves both sources without a photo callback until
        // an event starts.
        val handler = store.event?.let { ev ->
            { bytes: ByteArray, name: String ->
                val align = if (tether.source == CaptureSource.TETHERED) tether.storedTimeCorrectionSeconds else null
                // True only while a recovery exists and has not finished, so photos arriving
                // during recovery are flagged and not counted.
                val recovery = tether.recovered?.takeIf { !it.isFinished } != null
                store.handleCaptured(bytes, name, align, recovery)
                // Recovered photos are reported by the recovery toast, not the session count.
                if (!recovery) shotCount++
            }
        }
        // Recovery attaches photos to the event they were taken in.
        tether.currentEventId = store.event?.id
        tether.onPhoto = handler
        wifiCard.onPhoto = handler
        // Runs before the next event's handler is set and when the screen leaves composition, so
        // photos are never routed to a screen that is gone.
        onDispose { tether.onPhoto = null; wifiCard.onPhoto = null }
    }
    // Back closes the queue, then the photo, then the gallery, and finally asks before leaving.
    var confirmLeave by remember { mutableStateOf(false) }
    // Each press undoes one layer. With the queue and a photo both open, the first press closes
    // the queue, the second the photo, then the gallery, and only then the leave prompt.
    BackHandler {
        when {
            showQueue -> showQueue = false
            openId != null -> openId = null
            // A Wi-Fi card has no camera mode, so its gallery stays open.
            showGallery && tether.source != CaptureSource.WIFI_CARD -> showGallery = false
            else -> confirmLeave = true
        }
    }
    if (confirmLeave) {
        // If the context is not an Activity, Leave only closes the dialog and nothing finishes.
        val activity = context as? Activity
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { Text("Leave this screen?") },
            text = {
                Text(
                    if (tether.connectedCameraName != null)
                        "The camera is connected and photos are arriving. Leaving disconnects it."
                    else "You can come back to this event from the event list.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { confirmLeave = false; activity?.finish() },
                    modifier = Modifier.testTagId("leave.confirm"),
                ) { Text("Leave") }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmLeave = false },
                    modifier = Modifier.testTagId("leave.cancel"),
                ) { Text("Stay") }
            },
        )
    }
    // The Wi-Fi card already holds photos: let the operator choose what to import.
    (wifiCard.state as? WifiCardCamera.State.AwaitingImportChoice)?.let { choice ->
        AlertDialog(
            onDismissRequest = { wifiCard.resolveImportChoice(false) },
            title = { Text("Photos already on the card") },
            text = {
                Text(
                    "This card already has ${choice.existingCount} photo${if (choice.existingCount == 1) "" else "s"}" +
                        " on it, probably from an earlier event. Import all of them into this event, " +
                        "or only pull shots taken from now on?",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { wifiCard.resolveImportChoice(true) },
                    modifier = Modifier.testTagId("wificard.importAll"),
                ) { Text("Import all ${choice.existingCount}") }
            },
            dismissButton = {
                TextButton(
                    onClick = { wifiCard.resolveImportChoice(false) },
                    modifier = Modifier.testTagId("wificard.importNewOnly"),
                ) { Text("New photos only") }
            },
        )
    }

    // Keyed on Unit, so the bus is watched once while this screen is composed and released when it
    // leaves.
    DisposableEffect(Unit) {
        tether.watchBus()
        onDispose { tether.unwatchBus() }
    }
    // If the selected source is not enabled for this event, fall back to the first
    // enabled one, or the phone camera.
    LaunchedEffect(Unit) {
        // Runs once on entry and is not repeated if the enabled sources change later. Example: the
        // source is TETHERED and the enabled list is [WIFI_CARD, PHONE], so it becomes WIFI_CARD.
        // An empty list gives PHONE.
        if (tether.source !in store.enabledSources) {
            tether.source = store.enabledSources.firstOrNull() ?: CaptureSource.PHONE
        }
    }
    // Start or stop the tethered camera and the Wi-Fi card to follow the selected source.
    DisposableEffect(tether.source) {
        // Keyed on the source, so switching first runs onDispose, stopping both devices, and then
        // starts only the newly selected one.
        if (tether.source == CaptureSource.TETHERED) tether.start() else tether.stop()
        if (tether.source == CaptureSource.WIFI_CARD) wifiCard.start() else wifiCard.stop()
        onDispose { tether.stop(); wifiCard.stop() }
    }

    // Keep the display awake while capturing.
    KeepScreenOn(store.keepScreenOn)

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // onSwitchEvent clears the viewer, gallery and shot count before ending the event, so the
        // next event starts at zero.
        CaptureHeader(
            store = store,
            shotCount = shotCount,
            onOpenQueue = { showQueue = true },
            onSwitchEvent = { openId = null; showGallery = false; shotCount = 0; store.endEvent() },
            onOpenPreflight = { showPreflight = true },
            onOpenSettings = { showSettings = true },
        )
        // Uploads stuck on weak Wi-Fi: offer cellular until the event's last day.
        CellularBanner(
            store.cellular.bannerShown, store.cellular.bannerBox,
            onYes = { store.cellular.turnOn(store.event?.lastDay.orEmpty()) }, onNotNow = { store.cellular.notNow() },
        )
        // The tether bar and the full print strip appear only on the main view. The print strip's
        // second condition keeps it from crowding the viewer.
        if (openId == null) {
            // Hidden while the photo viewer is open.
            TetherBar(store, tether, wifiCard)
            if (store.printBox.printingEnabled) {
                PrintStrip(store.printBox, Modifier.padding(horizontal = 16.dp, vertical = 2.dp))
            }
        } else if (store.printBox.printingEnabled && store.printBox.queueDepth > 0) {
            // While a photo is open, the print strip shows only when jobs are queued.
            PrintStrip(store.printBox, Modifier.padding(horizontal = 16.dp, vertical = 2.dp))
        }

        // Stays until the user undoes or dismisses it.
        tether.recovered?.let { recovered ->
            RecoveryToast(
                recovered,
                onUndo = { store.undoRecovery(); tether.dismissRecovered() },
                onDismiss = { store.forgetRecoveredOpIds(); tether.dismissRecovered() },
            )
        }

        when {
            // Needs the open ID to still exist in the roll. If that photo was removed, the pane
            // falls through to the gallery or camera branch, although openId stays set.
            openId != null && roll.items.find { it.id == openId } != null -> PhotoPager(
                store = store,
                startId = openId!!,
                onCurrentChanged = { openId = it },
                onClose = { openId = null },
                onPrintOne = if (store.printBox.printingEnabled)
                    { request -> printRequests = listOf(request) }
                else null,
            )

            // The Wi-Fi card source always lands on the gallery, matching the back handler that
            // never closes it for that source.
            showGallery || tether.source == CaptureSource.WIFI_CARD -> GalleryScreen(
                store = store,
                onOpenItem = { openId = it.id },
                onClose = { showGallery = false },
                onDelete = { ids -> store.deletePhotos(ids) },
                onResend = { ids -> store.resend(ids) },
                onMove = { ids, folderId -> store.movePhotos(ids, folderId) },
                onPrint = if (store.printBox.printingEnabled)
                    { ids ->
                        printRequests = store.roll.items.filter { it.id in ids }
                            .map { PrintBox.Request(it.id, it.name) }
                    }
                else null,
                showMoveAction = tether.source != CaptureSource.WIFI_CARD,
            )

            // TETHERED with the gallery closed: show the tether's own status screen.
            tether.source == CaptureSource.TETHERED -> TetheredStatusScreen(tether) { showGallery = true }

            else -> CameraScreen(
                // The newest photo is the gallery button's thumbnail.
                galleryThumb = roll.newest?.let { roll.thumb(it.id) },
                onOpenGallery = { if (roll.items.isNotEmpty()) showGallery = true },
                onCaptured = { bytes, name ->
                    store.handleCaptured(bytes, name)
                    shotCount++
                },
                liveOverlay = liveOverlay,
            )
        }
    }

    // Load overlay targets on appear and on event/folder switch.
    LaunchedEffect(store.event?.id, store.currentFolder?.id) {
        // The effect's coroutine scope is passed in, so loading is cancelled and restarted when
        // the event or folder changes.
        liveOverlay.load(this, store.client, store.event?.id, store.currentFolder?.id)
    }

    if (showQueue) {
        QueueSheet(store, onDismiss = { showQueue = false })
    }

    if (showSettings) {
        ConnectSettingsSheet(store, onDismiss = { showSettings = false })
    }

    // Copied to a local so the null check smart-casts; the delegated state property cannot be
    // smart-cast.
    val request = printRequests
    if (request != null) {
        PrintSheet(store.printBox, request, onDismiss = { printRequests = null })
    }

    if (showPreflight) {
        // Turning off the platform default width lets the preflight screen use the full window
        // width.
        Dialog(
            onDismissRequest = { showPreflight = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            PreflightScreen(store, tether) { showPreflight = false }
        }
    }
}

/** Sets or clears FLAG_KEEP_SCREEN_ON on the hosting activity's window. */
@Composable
private fun KeepScreenOn(enabled: Boolean) {
    val view = LocalView.current
    // Keyed on enabled: a change disposes the old effect, which clears the flag, and then applies
    // the new value. Leaving the screen always clears the flag, even while enabled.
    DisposableEffect(enabled) {
        val window = (view.context as? Activity)?.window
        if (enabled) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
}

/** Full-screen swipe viewer over the roll, starting at [startId]. */
@Composable
private fun PhotoPager(
    store: AppStore,
    startId: String,
    onCurrentChanged: (String) -> Unit,
    onClose: () -> Unit,
    onPrintOne: ((PrintBox.Request) -> Unit)? = null,
) {
    val roll = store.roll
    // Remembered without keys, so the start page is fixed at first composition. An ID not in the
    // roll gives -1, which is raised to page 0.
    val startIndex = remember { roll.items.indexOfFirst { it.id == startId }.coerceAtLeast(0) }
    // The page count lambda reads the live roll size, so added or deleted photos change the page
    // count.
    val pagerState = rememberPagerState(initialPage = startIndex) { roll.items.size }
    // Read so that newly cached bitmaps recompose the pager.
    roll.cacheTick
    // Also re-runs when the roll size changes, because a deletion can shift another photo under
    // the current index. That photo's ID is then reported back and prefetched.
    LaunchedEffect(pagerState.currentPage, roll.items.size) {
        val item = roll.items.getOrNull(pagerState.currentPage) ?: return@LaunchedEffect
        onCurrentChanged(item.id)
        roll.prefetch(item.id)
    }
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        beyondViewportPageCount = 1,
    ) { page ->
        val item = roll.items.getOrNull(page)
        // Read so that newly branded images recompose the page.
        store.branded.tick
        // A server ID exists only after the queue has mapped this local photo, so unsent photos
        // never show a branded image.
        val serverPhotoId = item?.let { store.queueState.serverPhotoIds[it.id] }
        val brandedFull = serverPhotoId?.let { store.branded.cached(it, BrandedMedia.Size.WEB) }
        // The fetch effect is composed only while the branded image is missing. Once it is cached,
        // the tick recomposes the page and the effect leaves composition.
        if (serverPhotoId != null && brandedFull == null) {
            LaunchedEffect(serverPhotoId) {
                store.branded.fetch(serverPhotoId, BrandedMedia.Size.WEB)
            }
        }
        // Prefer the branded image, then the cached full photo, then the thumbnail.
        val bitmap = brandedFull ?: item?.let { roll.cached(it.id) ?: roll.thumb(it.id) }
        // A black page is shown while the item is out of range or no bitmap is available yet.
        if (item != null && bitmap != null) {
            // Folders are offered only when the event has them enabled; otherwise the list is
            // empty.
            val folders = store.event?.takeIf { it.foldersEnabled }?.folders ?: emptyList()
            // Arguments are positional. The pair is the 1-based position and total, so page 0 of 5
            // photos shows (1, 5). Deleting closes the viewer, and the print action is passed only
            // when onPrintOne is given.
            SpotScreen(
                bitmap,
                { destination: String, x: Double, y: Double -> store.spot(item.id, destination, x, y) },
                onClose,
                item.spots,
                { store.deletePhotos(setOf(item.id)); onClose() },
                Pair(page + 1, roll.items.size),
                BrandedMedia.plainNotice(serverPhotoId?.let { store.branded.served(it, BrandedMedia.Size.WEB) }),
                folders,
                item.folderId,
                { folderId: String? -> store.movePhotos(setOf(item.id), folderId) },
                onPrintOne?.let { open -> { open(PrintBox.Request(item.id, item.name)) } },
            )
        } else {
            Box(Modifier.fillMaxSize().background(Color.Black))
        }
    }
}

/** Progress and outcome of recovering photos taken while the tethered camera was disconnected. */
@Composable
private fun RecoveryToast(
    recovered: TetheredCamera.Recovered,
    onUndo: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Cases are checked in order. With count 3, a gaveUp state with done 0 reads "Could not
    // recover 3 photos", with done 2 it reads "Recovered 2 of 3 photos", and a finished state
    // without gaveUp reads "Recovered 3 photos taken while disconnected".
    val title = when {
        recovered.gaveUp && recovered.done == 0 ->
            "Could not recover ${recovered.count} photo${if (recovered.count != 1) "s" else ""}"
        recovered.gaveUp -> "Recovered ${recovered.done} of ${recovered.count} photos"
        recovered.isFinished ->
            "Recovered ${recovered.count} photo${if (recovered.count != 1) "s" else ""} taken while disconnected"
        else ->
            "Recovering ${recovered.count} photo${if (recovered.count != 1) "s" else ""} taken while disconnected"
    }
    val detail = when {
        recovered.gaveUp -> {
            // The photos not recovered, for example 3 counted and 2 done leaves 1, shown as "1 is
            // no longer on the card."
            val missing = recovered.count - recovered.done
            "$missing ${if (missing == 1) "is" else "are"} no longer on the card."
        }
        recovered.isFinished -> "All of them are in this event."
        else -> "${recovered.done} of ${recovered.count} so far\u2026"
    }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .testTagId("tether.recoveryToast"),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        shadowElevation = 6.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
            // Undo only when something was actually recovered.
            if (recovered.done > 0) {
                // In CaptureFlow, Undo reverts the recovered photos through the store and then
                // clears the tether's recovery state.
                TextButton(onClick = onUndo, modifier = Modifier.testTagId("tether.undoRecovery")) {
                    Text("Undo")
                }
            }
            // In CaptureFlow, OK keeps the photos, makes the store forget the recovery operation
            // IDs and clears the tether's recovery state.
            TextButton(onClick = onDismiss, modifier = Modifier.testTagId("tether.dismissRecovery")) {
                Text("OK")
            }
        }
    }
}
