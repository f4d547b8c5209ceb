/*
 * Draws the gallery from an AppStore and turns taps into the callbacks it is given. On each
 * recomposition it derives the roll items placed at the current location, their delivery states,
 * the filter counts and the shown list. For the Everyone tab it builds an EventGalleryFeed per
 * event, client and account, and polls it while that tab is open. The grid shows folder tiles
 * first, then either feed photos or roll items. Local state covers the tab, filter, folder, column
 * count, a nullable selection set, and the items whose peek or share sheet is open.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The gallery: this phone's photos (the roll) with their delivery marks, filters, folders, the
 * Send again strip, a long-press peek and a selection with its actions; and, while an event is
 * open, the Everyone tab with every photo of the event from the server. Tapping one of this
 * phone's photos opens it ([onOpenItem]); the camera button closes the gallery ([onClose]).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GalleryScreen(
    store: AppStore,
    onOpenItem: (RollItem) -> Unit,
    onClose: () -> Unit,
    onDelete: (Set<String>) -> Unit,
    onResend: (Set<String>) -> Unit,
    onMove: (Set<String>, String?) -> Unit,
    onPrint: ((Set<String>) -> Unit)?,
    showMoveAction: Boolean,
) {
    // A null event means no feed, no folders and no share sheet.
    val event = store.event
    // The queue state supplies both the server ids of this phone's photos and the input to their
    // delivery states.
    val q = store.queueState
    // These states are remembered without keys, so they survive recomposition but reset when the
    // gallery leaves composition.
    var tab by remember { mutableStateOf(GalleryTab.MINE) }
    var filter by remember { mutableStateOf(TomorrowGalleryLogic.Filter.ALL) }
    var location by remember { mutableStateOf<GalleryLocation>(GalleryLocation.Root) }
    // Starts from the normalized value of 3; pinching the grid writes the new count back here.
    var columns by remember { mutableIntStateOf(GalleryColumns.normalized(3)) }
    // Null means not selecting; an empty set means selection mode with nothing picked yet, which
    // is what the header's Select sets.
    var selection by remember { mutableStateOf<Set<String>?>(null) }
    // The roll item whose long-press sheet is open, or null.
    var peek by remember { mutableStateOf<RollItem?>(null) }
    // The roll item whose share sheet is open, or null.
    var sharing by remember { mutableStateOf<RollItem?>(null) }
    val folders = event?.folders.orEmpty()
    // When folders are off, the location is ignored below and the whole roll is shown.
    val foldersOn = event?.foldersEnabled == true

    // The Everyone feed: the cached page first, then the server every LIST_POLL_MILLIS (backing
    // off while it fails), for as long as its tab is open.
    val client = store.client
    // Keyed on event id, client and account, so changing any of them builds a fresh feed. It stays
    // null without an event or client, and then the header gets null for everyone and offers no
    // scope choice.
    val feed = remember(event?.id, client, store.signedInAccount) {
        if (event == null || client == null) null
        else EventGalleryFeed(event.id, store.signedInAccount, object : EventGallerySource {
            // Adapts the client's eventPhotos call to the EventGallerySource the feed asks for.
            override suspend fun fetch(eventId: String, limit: Int, cursor: String?, ifNoneMatch: String?) =
                client.eventPhotos(eventId, limit, cursor, ifNoneMatch)
        }, store.eventGalleryCache)
    }
    // Restarts whenever the feed or tab changes, so leaving the Everyone tab cancels the polling
    // loop.
    LaunchedEffect(feed, tab) {
        if (feed == null || tab != GalleryTab.EVERYONE) return@LaunchedEffect
        // The cached page is loaded before the first network call, so something shows while the
        // refresh runs.
        feed.loadCached()
        // Counts consecutive failed refreshes; any non-failed result resets it, and listDelay uses
        // it to back off.
        var failures = 0
        while (true) {
            when (feed.refresh()) {
                EventGalleryFeed.Result.FAILED -> failures++
                EventGalleryFeed.Result.SIGNED_OUT, EventGalleryFeed.Result.NOT_VISIBLE -> return@LaunchedEffect
                else -> failures = 0
            }
            delay(EventGalleryRules.listDelay(failures))
        }
    }
    // True only when a feed exists and its tab is chosen; with no feed, a leftover EVERYONE tab
    // still shows this phone's photos.
    val everyone = feed != null && tab == GalleryTab.EVERYONE

    // Read on every recomposition; each item's age, now minus its dateMillis, is passed to
    // PhotoDelivery.state.
    val now = System.currentTimeMillis()
    // With folders on, only the items visible at the current location are used; otherwise every
    // roll item is, wherever it is filed.
    val placed = GalleryFiltering.visibleItems(store.roll.items, location).takeIf { foldersOn } ?: store.roll.items
    val states = placed.associate { it.id to PhotoDelivery.state(it.id, q, now - it.dateMillis) }
    // Stranded ids feed the counts, the filter and the Send again strip.
    val notSent = states.filterValues { it is DeliveryState.Stranded }.keys
    // Both Waiting and Sending count as waiting, which the pending suffix and the filter use.
    val waiting = states.filterValues { it is DeliveryState.Waiting || it is DeliveryState.Sending }.keys
    // Maps server id to the feed's highlight flag; empty without a feed, and only photos already
    // loaded into the feed are in it.
    val listed = feed?.photos?.associate { it.id to it.highlighted }.orEmpty()
    // The star combines the local highlight state with the server flag. The server flag is found
    // only when the item has a server id and that id is in the loaded feed.
    val starred = { item: RollItem ->
        val serverId = q.serverPhotoIds[item.id]
        store.highlightState(item.id, serverId, serverId?.let(listed::get)).isOn
    }
    // Counts cover every placed item, while shown applies the current filter to them.
    val counts = TomorrowGalleryLogic.counts(placed, notSent, waiting, starred)
    val shown = TomorrowGalleryLogic.apply(filter, placed, notSent, waiting, starred)
    // Everyone implies a non-null feed, so the !! holds here. On Everyone the folder tiles come
    // from the feed's photos, and on Mine from the folder list alone.
    val tiles = if (everyone) EveryoneFolders.tiles(location, foldersOn, folders, feed!!.photos)
    else GalleryFiltering.rootFolders(location, foldersOn, folders)
    // Reverses roll id to server id, so an Everyone photo taken on this phone can open as its roll
    // item.
    val ownByServerId = q.serverPhotoIds.entries.associate { (rollId, serverId) -> serverId to rollId }
    val rollById = store.roll.items.associateBy { it.id }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).testTagId("gallery")) {
        Column(Modifier.fillMaxSize()) {
            // Switching scope also drops any selection. Select is offered only on Mine, with
            // something shown and no selection already open.
            TomorrowGalleryHeader(
                counts = counts, filter = filter, onFilter = { filter = it },
                showChips = TomorrowGalleryLogic.showFilterRow(counts, everyone),
                everyone = if (feed == null) null else everyone,
                mineLabel = TomorrowGalleryLogic.scopeLabel(false, store.roll.items.size, feed?.total),
                everyoneLabel = TomorrowGalleryLogic.scopeLabel(true, store.roll.items.size, feed?.total),
                onScope = { tab = if (it) GalleryTab.EVERYONE else GalleryTab.MINE; selection = null },
                canSelect = !everyone && shown.isNotEmpty() && selection == null,
                onSelect = { selection = emptySet() },
            )
            // The pending suffix is added only on Mine.
            Text(
                TomorrowGalleryLogic.subtitle(counts, everyone, feed?.total, (feed?.total ?: 0) > 0) +
                    if (everyone) "" else GallerySummary.pendingSuffix(counts.waiting),
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp).testTagId("gallery.subtitle"),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
            )
            // The offline banner shows only on Everyone while the feed is offline, and carries the
            // time of the last successful fetch.
            if (feed != null && everyone && feed.offline) Text(
                EventGalleryRules.offlineBanner(feed.fetchedAtMillis),
                Modifier.fillMaxWidth().background(Color(0xFFFFF4E0)).padding(horizontal = 16.dp, vertical = 8.dp),
                color = Brand.warnText, fontSize = 12.sp,
            )
            // Send again resends every stranded placed item, not only those the current filter
            // shows.
            if (!everyone && counts.notSent > 0 && selection == null) TomorrowSendAgain(counts.notSent) { onResend(notSent) }
            (location as? GalleryLocation.Folder)?.let { folder ->
                Text(
                    "‹ ${folder.name}",
                    Modifier.fillMaxWidth().clickable { location = GalleryLocation.Root }
                        .padding(horizontal = 16.dp, vertical = 10.dp).testTagId("gallery.folderBack"),
                    color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
            }

            val gridState = rememberLazyGridState()
            val photos = if (everyone) EveryoneFolders.photos(location, foldersOn, feed!!.photos) else emptyList()
            // Read through derivedStateOf: the layout changes on every scroll frame, the last visible cell seldom.
            val last by remember(gridState) { derivedStateOf { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 } }
            // Reruns when the last visible cell or the photo count changes. shouldLoadMore sees
            // the full cell count, tiles plus photos, along with the columns, cursor and in-flight
            // flag.
            if (everyone) LaunchedEffect(last, photos.size) {
                if (EventGalleryRules.shouldLoadMore(last, tiles.size + photos.size, columns, feed!!.nextCursor, feed.loadingMore)) {
                    feed.loadMore()
                }
            }
            // Empty means no folder tiles and nothing in the active list.
            val empty = tiles.isEmpty() && if (everyone) photos.isEmpty() else shown.isEmpty()
            if (empty) Text(
                when {
                    everyone && feed!!.notVisible -> EventPhotosCopy.NOT_VISIBLE
                    everyone -> EventPhotosCopy.EMPTY
                    placed.isEmpty() -> TomorrowGalleryLogic.subtitle(counts, false, null, false)
                    else -> TomorrowGalleryCopy.NOTHING_HERE
                },
                Modifier.fillMaxWidth().padding(32.dp).testTagId("gallery.empty"),
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
            )
            // weight(1f) lets the grid take the space left under the header rows.
            LazyVerticalGrid(
                GridCells.Fixed(columns), Modifier.weight(1f).pinchToResizeGrid(columns) { columns = it },
                state = gridState,
                horizontalArrangement = Arrangement.spacedBy(2.dp), verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The "folder:" and "photo:" key prefixes keep folder and photo ids from colliding
                // in one grid.
                items(tiles, key = { "folder:" + it.id }) { folder ->
                    val count = if (everyone) feed!!.photos.count { it.folderId == folder.id }
                    else store.roll.items.count { it.folderId == folder.id }
                    Column(
                        Modifier.aspectRatio(1f).background(Color(0xFFEDEFF2))
                            .clickable { location = GalleryLocation.Folder(folder.id, folder.name) }
                            .padding(10.dp).testTagId("gallery.folder.${folder.id}"),
                        verticalArrangement = Arrangement.Bottom,
                    ) {
                        Text(folder.name, color = Ink, fontWeight = FontWeight.Bold, maxLines = 2)
                        Text(EveryoneFolders.folderCountText(count), color = EventPhotosColours.teammates, fontSize = 12.sp)
                    }
                }
                if (everyone) items(photos, key = { "photo:" + it.id }) { photo ->
                    store.eventThumbs.tick
                    // Passes the effect's own scope, which is cancelled when this cell leaves
                    // composition.
                    LaunchedEffect(photo.id) { store.eventThumbs.request(this, photo) }
                    // Set only when this phone took the photo and it is still in the roll;
                    // otherwise onClick is null and the cell is disabled.
                    val mine = ownByServerId[photo.id]?.let(rollById::get)
                    // Everyone cells have no long-press action.
                    GalleryCell(store.eventThumbs.cached(photo), "gallery.photo.${photo.id}", mine?.let { { onOpenItem(it) } }, null) {
                        if (photo.highlighted == true) TomorrowStar(Modifier.align(Alignment.TopEnd).padding(4.dp))
                        val initials = EventGalleryRules.initials(photo.uploader)
                        // The initials badge is drawn only on other people's photos when initials
                        // can be made, coloured by an index derived from the uploader.
                        if (!photo.isMine && initials != null) Text(
                            initials,
                            Modifier.align(Alignment.BottomStart).padding(4.dp)
                                .background(EventGalleryRules.BADGE_PALETTE[EventGalleryRules.badgeColourIndex(photo.uploader!!)])
                                .padding(horizontal = 4.dp),
                            color = EventGalleryRules.BADGE_TEXT, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                } else items(shown, key = { it.id }) { item ->
                    store.roll.cacheTick
                    val picked = selection?.contains(item.id) == true
                    GalleryCell(
                        store.roll.thumb(item.id), "gallery.item.${item.id}",
                        { selection?.let { selection = if (picked) it - item.id else it + item.id } ?: onOpenItem(item) },
                        { peek = item },
                    ) {
                        // The marks stack in order: delivery mark top left, star top right, then
                        // the teal wash over picked cells.
                        states[item.id]?.let { TomorrowCellMark(it, Modifier.align(Alignment.TopStart).padding(4.dp)) }
                        if (starred(item)) TomorrowStar(Modifier.align(Alignment.TopEnd).padding(4.dp))
                        if (picked) Box(Modifier.fillMaxSize().background(Brand.teal.copy(alpha = 0.35f)))
                    }
                }
                // Spans the full row, so the loading ellipsis sits under the last line of cells.
                if (feed != null && everyone && feed.loadingMore) item(span = { GridItemSpan(maxLineSpan) }) {
                    Text("…", Modifier.padding(16.dp), textAlign = TextAlign.Center)
                }
            }
            // Folders reach the bar only when folders are on and moving is allowed. Each action
            // hands over the picked ids and then leaves selection mode.
            selection?.let { picked -> SelectionBar(picked, folders.takeIf { foldersOn && showMoveAction }, onPrint,
                onDone = { selection = null },
                onDelete = { onDelete(picked); selection = null },
                onResend = { onResend(picked); selection = null },
                onMove = { folderId -> onMove(picked, folderId); selection = null },
            ) }
        }
        // The camera button is hidden while selecting, so it does not cover the selection bar.
        if (selection == null) TakePhotosFab(onClose, Modifier.align(Alignment.BottomEnd).padding(20.dp))
    }

    // Every peek action clears the peek first, so the sheet closes before the action's effect
    // shows.
    peek?.let { item ->
        val starOn = starred(item)
        TomorrowPeek(
            item, store, starOn, canPrint = onPrint != null,
            onSpot = { peek = null; onOpenItem(item) },
            onHighlight = { peek = null; store.setHighlighted(item.id, !starOn) },
            onPrint = { peek = null; onPrint?.invoke(setOf(item.id)) },
            onShare = { peek = null; sharing = item },
            onDelete = { peek = null; onDelete(setOf(item.id)) },
            onDismiss = { peek = null },
        )
    }
    // Shares just this one roll item, and dismissing the sheet clears the sharing state.
    if (event != null) sharing?.let { item -> ManualShareSheet(store, event.id, listOf(item.id), emptyList()) { sharing = null } }
}

/** One square grid cell: the thumbnail (dark until it is there) with its [marks] on top. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GalleryCell(
    thumb: android.graphics.Bitmap?,
    tag: String,
    onClick: (() -> Unit)?,
    onLongClick: (() -> Unit)?,
    marks: @Composable androidx.compose.foundation.layout.BoxScope.() -> Unit,
) = Box(
    Modifier.aspectRatio(1f).background(Color(0xFF222B31))
        .combinedClickable(enabled = onClick != null, onLongClick = onLongClick, onClick = { onClick?.invoke() })
        .testTagId(tag),
) {
    // A missing thumbnail leaves the dark cell background showing.
    if (thumb != null) Image(thumb.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    marks()
}

/** The selection's action row: how many are picked, then Delete, Send again, Move, Print, Done. */
@Composable
private fun SelectionBar(
    picked: Set<String>,
    folders: List<FolderDto>?,
    onPrint: ((Set<String>) -> Unit)?,
    onDone: () -> Unit,
    onDelete: () -> Unit,
    onResend: () -> Unit,
    onMove: (String?) -> Unit,
) = Row(
    Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp).testTagId("gallery.selection"),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The count takes the spare width, pushing the buttons to the right.
    Text("${picked.size}", Modifier.padding(horizontal = 8.dp).weight(1f), color = Ink, fontWeight = FontWeight.Bold)
    // Every action except Done is disabled while nothing is picked.
    val some = picked.isNotEmpty()
    TextButton(onDelete, Modifier.testTagId("gallery.selection.delete"), enabled = some) {
        // Delete is tinted with the Stranded colour only while it is enabled.
        Text(TomorrowGalleryCopy.DELETE, color = if (some) Stranded else Color.Unspecified)
    }
    TextButton(onResend, Modifier.testTagId("gallery.selection.resend"), enabled = some) { Text(TomorrowGalleryCopy.SEND_AGAIN) }
    // The Box anchors the dropdown to the Move button.
    if (folders != null) Box {
        var open by remember { mutableStateOf(false) }
        TextButton({ open = true }, Modifier.testTagId("gallery.selection.move"), enabled = some) { Text("Move") }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            // Main passes a null folder id, which moves the photos to the root.
            DropdownMenuItem({ Text("Main") }, { open = false; onMove(null) })
            folders.forEach { folder ->
                DropdownMenuItem({ Text(folder.name) }, { open = false; onMove(folder.id) },
                    Modifier.testTagId("gallery.moveTo.${folder.id}"))
            }
        }
    }
    // Print appears only when a print callback was given.
    if (onPrint != null) TextButton({ onPrint(picked) }, Modifier.testTagId("gallery.selection.print"), enabled = some) {
        Text(TomorrowGalleryCopy.PRINT)
    }
    TextButton(onDone, Modifier.testTagId("gallery.selection.done")) { Text("Done") }
}
