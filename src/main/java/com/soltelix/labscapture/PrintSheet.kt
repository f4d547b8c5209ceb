/*
 * Shows the print sheet and the printer chip. PrintSheet picks a route from the box's and the
 * store's state on every recomposition and hands off to one sheet; two flags let the blocked sheet
 * either close or open the printing settings. BoxPrintSheet prepares a single photo off the main
 * thread: it decodes it upright, plans the fit, renders and encodes a JPEG, and wraps the result
 * in a PreparedPrint. From that and the box's state it works out the one reason printing cannot go
 * ahead, and its button enqueues the requests. PrintStrip shows one status chip for the print box
 * or the USB printer, and nothing for a station.
 */
package com.soltelix.labscapture

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The tallest a print preview is drawn. */
val PRINT_PREVIEW_MAX_HEIGHT = 280.dp

/**
 * The print sheet for [requests]. It goes the way this phone prints
 * ([PrintSheetLogic.route]): the print box's sheet, [StationPrintSheet] or
 * [UsbPrintSheet]; or [PrintBlockedSheet] says why printing cannot go ahead, and its
 * fix opens the settings on their printing page.
 */
@Composable
fun PrintSheet(box: PrintBox, requests: List<PrintBox.Request>, onDismiss: () -> Unit) {
    // viewModel() gives the AppStore scoped to the current ViewModelStoreOwner, the one other
    // screens under that owner share.
    val store: AppStore = viewModel()
    // Nothing here sets this back to false, so once it is set the settings sheet replaces every
    // print route for as long as this composable stays.
    var settings by remember { mutableStateOf(false) }
    var closing by remember { mutableStateOf(false) }
    // The blocked sheet closes itself before it opens the settings: only a close alone ends here.
    LaunchedEffect(closing, settings) { if (closing && !settings) onDismiss() }
    // The early return skips the route entirely and hands this sheet's onDismiss to the settings
    // sheet.
    if (settings) return ConnectSettingsSheet(store, onDismiss, SettingsPage.PRINTING)
    // A missing event counts as printing off, and a null or empty station list counts as no
    // stations. For example, a BOX method with a null event is decided with printingEnabled false.
    val route = PrintSheetLogic.route(
        box.routeMasterOn, box.printMethod, store.event?.printingEnabled == true,
        store.printStations?.stations?.isNotEmpty() == true,
    )
    when (route) {
        PrintRoute.BOX -> BoxPrintSheet(box, requests, onDismiss)
        PrintRoute.STATION -> StationPrintSheet(store, requests, onDismiss)
        PrintRoute.USB -> UsbPrintSheet(store, requests, onDismiss)
        // These callbacks only set flags, so the LaunchedEffect above decides whether the sheet
        // closes.
        PrintRoute.NONE -> PrintBlockedSheet(store, { settings = true }, { closing = true })
    }
}

/**
 * The print box's sheet: the box's state, one photo prepared and previewed (several
 * are prepared as they print), the size and copies, why it cannot print yet with its
 * fix, and the job in flight.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoxPrintSheet(box: PrintBox, requests: List<PrintBox.Request>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only a single request is prepared and previewed here; several are passed on with no prepared
    // page.
    val isSingle = requests.size == 1
    val size = box.selectedPrintSize
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    var fit by remember { mutableStateOf<PrintFit?>(null) }
    var source by remember { mutableStateOf<PrintBox.Source?>(null) }
    var prepared by remember { mutableStateOf<PreparedPrint?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var askingSizes by remember { mutableStateOf(false) }

    // Keyed on Unit, so the box is asked to get ready once each time the sheet enters composition.
    LaunchedEffect(Unit) { box.beReady() }
    // A box that answers without its sizes is asked for them again.
    LaunchedEffect(box.isReachable, box.printSizes.isEmpty(), box.hasHeardFromBox) {
        // askingSizes is true only while refreshCapabilities is suspended, so shouldAsk can see
        // that a request is already out.
        if (PrintSizeRetry.shouldAsk(box.isReachable && box.hasHeardFromBox, box.printSizes.isNotEmpty(), askingSizes)) {
            askingSizes = true
            box.refreshCapabilities()
            askingSizes = false
        }
    }
    // The page is prepared again whenever the requests, the chosen size or the branded preference
    // change. Clearing prepared first keeps the print button disabled, and the old preview hidden,
    // until the new page is ready.
    LaunchedEffect(requests, size, box.wantBranded) {
        prepared = null; problem = null
        // With several requests, or no size chosen yet, nothing is prepared.
        if (!isSingle || size == null) return@LaunchedEffect
        val opId = requests.first().opId
        // The preference is read once, so the PreparedPrint records the same branded flag the
        // source was resolved with.
        val branded = box.wantBranded
        when (val r = box.resolveSource(opId, branded)) {
            is PrintBox.SourceOutcome.Problem -> problem = r.why
            is PrintBox.SourceOutcome.Ready -> {
                // Decoding, rendering and encoding are CPU work, so they run on
                // Dispatchers.Default rather than the main thread.
                val page = withContext(Dispatchers.Default) {
                    // If decodeUpright gives null, page stays null and the sheet shows the
                    // unreadable-photo problem.
                    PrintPrep.decodeUpright(r.source.data)?.let { photo ->
                        val plan = PrintFit.plan(photo.width, photo.height, size.imageWidth, size.imageHeight, null)
                        // The decoded photo is recycled right after rendering, because only the
                        // rendered page is kept.
                        val drawn = PrintPrep.render(photo, size.imageWidth, size.imageHeight).also { photo.recycle() }
                        // The Triple holds the fit plan, the rendered page shown as the preview,
                        // and its JPEG bytes. A null render gives no Triple.
                        drawn?.let { Triple(plan, it, PrintPrep.encodeJpeg(it)) }
                    }
                }
                val jpeg = page?.third
                // A null jpeg covers a failed decode, render or encode alike, and each shows the
                // same message.
                if (jpeg == null) {
                    problem = UsbPrintCopy.UNREADABLE_PHOTO
                } else {
                    fit = page.first
                    preview = page.second
                    source = r.source
                    // prepared is set last, after fit, preview and source, so the preview block
                    // never shows a page without its caption data.
                    prepared = PreparedPrint(opId, size.id, branded, null, jpeg, r.source.isBranded)
                }
            }
        }
    }

    // Alert messages and the box status are reduced to one fault line, which is fed into the
    // blocking reason below.
    val fault = PrintSheetLogic.faultLine(box.activeAlerts.map { it.message }, box.status)
    // A null reason means printing can go ahead. The ready argument is always true for several
    // photos, and true for one photo only once its page is prepared.
    val reason = PrintReasons.box(
        box.isReachable, box.device != null, box.isMediaTrustworthy, fault, box.sheetsLeft,
        !isSingle || prepared != null, problem,
    )
    // The header tone decides its colour below: LOW and FAULT are drawn in the warning colour.
    val header = PrintSheetLogic.header(box.status, box.sheetsLeft)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One photo is titled Print; several are titled with their count.
            Text(
                if (isSingle) stringResource(R.string.common_print) else stringResource(R.string.print_n_photos, requests.size),
                color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                header.text, Modifier.testTagId("print.header"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                color = if (header.tone == PrintSheetLogic.HeaderTone.LOW || header.tone == PrintSheetLogic.HeaderTone.FAULT) Brand.warnText else Ink,
            )
            if (!isSingle) {
                Text(stringResource(R.string.print_photos_prepared, requests.size), fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else preview?.takeIf { prepared != null }?.let { shown ->
                val opId = requests.first().opId
                // The photo counts as pending if its op id is waiting, printing now, or the box's
                // active op while the box is busy.
                val pending = PrintSheetLogic.isPending(
                    opId, box.waiting.map { it.request.opId }, box.currentPrint?.request?.opId, listOfNotNull(box.activeOpId?.takeIf { box.isBusy }),
                )
                // The badge may also use the copies of this photo's last print.
                PrintSheetLogic.badge(pending, box.lastPrint(opId)?.copies)?.let {
                    Text(it, Modifier.testTagId("print.badge"), color = Teal, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Image(
                    shown.asImageBitmap(), stringResource(R.string.print_preview_description),
                    Modifier.fillMaxWidth().heightIn(max = PRINT_PREVIEW_MAX_HEIGHT).testTagId("print.preview"),
                    contentScale = ContentScale.Fit,
                )
                // A percentage is given only for a severe crop. For example, a croppedFraction of
                // 0.162 becomes 16, while 0.11 gives null.
                val crop = fit?.takeIf { it.isSevereCrop }?.let { (it.croppedFraction * 100).roundToInt() }
                val words = PrintSheetLogic.caption(source?.isBranded == true, source?.note, crop)
                Text(words.text, Modifier.testTagId("print.caption"), fontSize = 12.sp,
                    color = if (words.isWarning) Brand.warnText else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only enabled sizes get a chip. The chip whose id matches the selected size is
                // shown as chosen, and the preparation effect above is keyed on that size.
                for (offered in box.printSizes.filter { it.enabled }) {
                    FilterChip(
                        offered.id == size?.id, { box.chooseSize(offered.id) }, { Text(offered.friendlyName) },
                        Modifier.testTagId("print.size.${offered.id}"),
                    )
                }
            }
            CopiesRow(box)
            reason?.let { r ->
                PrintReasonLine(r, { fix ->
                    when (fix) {
                        // RETRY asks a connected box for its capabilities again; otherwise it
                        // starts getting the box ready.
                        PrintFix.RETRY -> if (box.isConnected) scope.launch { box.refreshCapabilities() } else box.beReady()
                        PrintFix.OPEN_BOX_PAGE -> openBoxPage(context, box.host)
                        // These fixes do nothing on the box's sheet.
                        PrintFix.ALLOW_USB, PrintFix.OPEN_PRINTING_SETTINGS -> Unit
                    }
                }, "print")
            }
            // The paper needed is worked out from the number of requests; the warning appears only
            // when shortPaperWarning returns text.
            PrintSheetLogic.shortPaperWarning(box.sheetsNeeded(requests.size), box.sheetsLeft)?.let {
                Text(it, Modifier.testTagId("print.shortPaper"), color = Brand.warnText, fontSize = 12.sp)
            }
            box.lastError?.let { Text(it, Modifier.testTagId("print.error"), color = Brand.redText, fontSize = 12.sp) }
            // The button clears the last error, enqueues the requests with the prepared page (null
            // for several photos), and closes the sheet. It is enabled only when no reason blocks
            // printing.
            Button(
                onClick = {
                    box.lastError = null
                    box.enqueue(requests, prepared)
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTagId("print.go"),
                enabled = reason == null,
                colors = Brand.filledColors(),
            ) { Text(PrintSheetLogic.buttonLabel(requests.size, box.copies)) }
            box.lifecycle?.phase?.label?.let {
                Text(it, Modifier.testTagId("print.phase"), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Cancel queued appears only while prints are waiting.
            if (box.waiting.isNotEmpty()) {
                TextButton(onClick = { box.cancelQueue() }) { Text(stringResource(R.string.print_cancel_queued)) }
            }
            // The queue report stays on screen until it is dismissed here.
            box.queueReport?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, Modifier.weight(1f), color = Ink, fontSize = 12.sp)
                    TextButton(onClick = { box.dismissQueueReport() }) { Text("Dismiss") }
                }
            }
            Text(PrintSheetLogic.WAIT_NOTE, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The printer's state on the capture screen, one chip: the print box's, or the USB
 * printer's when this phone prints over USB, with the queue. Showing it starts
 * reaching that printer. A station prints elsewhere, so there is nothing to show.
 */
@Composable
fun PrintStrip(box: PrintBox, modifier: Modifier = Modifier) {
    // A station prints elsewhere, so this returns before any effect runs.
    if (box.printMethod == PrintMethod.STATION) return
    // The USB printer comes from the store, and only when USB is the method.
    val usb = if (box.printMethod == PrintMethod.USB) viewModel<AppStore>().usbPrintBox else null
    // Keyed on usb, so switching between USB and the box starts reaching the other printer.
    LaunchedEffect(usb) { usb?.activate() ?: box.beReady() }
    val status = usb?.status ?: box.status
    // For USB the queue label is built here from whether a print is running and how many are
    // waiting. The box supplies its own label.
    val queue = if (usb != null) PrintQueueLabel.describe(usb.currentPrint != null, usb.waiting.size) else box.queueLabel
    // When the printer helper gives no chip, nothing is drawn.
    val chip = StatusChips.printer(box.printingEnabled, status.headline, status.tone, queue) ?: return
    // The chip does nothing when tapped.
    StatusChipRow(listOf(chip), onClick = {}, modifier = modifier)
}
