/*
 * Draws the USB printing screens in Compose: a settings group with the link status and printer
 * facts, a full-screen printer report dialog, and a bottom print sheet. Every screen reads its
 * live state from store.usbPrintBox and hands user actions back to it, and the sheet also reads
 * branding and copies from store.printBox. For a single photo, the sheet resolves the source,
 * decodes and renders it off the main thread at the fixed print size, and keeps the pixels in a
 * Prepared value that the print button hands to enqueue. The report dialog builds its text in an
 * effect, and copyUsbReport and shareUsbReport export it.
 */
package com.soltelix.labscapture

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * USB printing UI: the settings group, the printer report and the print sheet.
 * The job engine ([UsbPrintBox]) holds the behaviour.
 */
@Composable
fun UsbPrintSettings(store: AppStore) {
    // The same box instance backs the print sheet, so status, link and printer facts shown here
    // match what the sheet sees.
    val usb = store.usbPrintBox
    // The print sheet activates the box too.
    LaunchedEffect(Unit) { usb.activate() }

    // Controls only whether the report dialog is composed; closing the dialog sets it back to
    // false.
    var showReport by remember { mutableStateOf(false) }

    val status = usb.status
    SettingsDivider()
    // The trailing slot shows a spinner while the status reports activity, and a coloured dot
    // chosen by its tone otherwise.
    SettingsRow(
        title = status.headline,
        subtitle = status.detail,
        modifier = testTagId(Modifier, "usbprint.status"),
        trailing = {
            if (status.showsActivity) {
                CircularProgressIndicator(Modifier.size(18.dp), color = Teal, strokeWidth = 2.dp)
            } else {
                StateDot(usbDot(status.tone))
            }
        },
    )
    // Each fact row is skipped when its value is null, so a printer that reports only some details
    // shows only those rows.
    if (usb.link == UsbLinkState.OPEN) {
        // The printer's own details, shown only while the link is open.
        usb.model?.let { UsbFact(stringResource(R.string.print_usb_fact_printer), it) }
        // The raw media code is turned into readable words for display; printsLeft is shown as a
        // plain number.
        usb.mediaCode?.let { UsbFact(stringResource(R.string.print_usb_fact_paper), DnpMedia.words(it)) }
        usb.printsLeft?.let { UsbFact(stringResource(R.string.print_usb_fact_prints_left), it.toString()) }
        usb.firmware?.let { UsbFact(stringResource(R.string.print_usb_fact_firmware), it) }
    }
    // The permission action appears only in the NEEDS_PERMISSION link state, and tapping it hands
    // the request to the box.
    if (usb.link == UsbLinkState.NEEDS_PERMISSION) {
        SettingsDivider()
        SettingsAction(
            UsbPrintCopy.ALLOW_TITLE,
            { usb.askPermission() },
            "usbprint.allow",
            stringResource(R.string.print_usb_allow_sub),
        )
    }
    SettingsDivider()
    // The report action is always shown, whatever the link state, so a report can be made even
    // when no printer is connected.
    SettingsAction(
        UsbPrintCopy.REPORT_TITLE,
        { showReport = true },
        "usbprint.report",
        UsbPrintCopy.REPORT_SUB,
    )
    if (showReport) {
        UsbPrinterReportDialog(usb) { showReport = false }
    }
}

@Composable
private fun UsbFact(label: String, value: String) {
    // The label takes all remaining width through weight, which pushes the value to the end of the
    // row.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Text(
            label,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        Text(value, color = Ink, fontSize = 13.sp)
    }
}

/** The dot colour for each status tone. */
private fun usbDot(tone: PrintBoxStatus.Tone): Color = when (tone) {
    PrintBoxStatus.Tone.IDLE -> Color(0xFF5F6F7A)
    PrintBoxStatus.Tone.WORKING -> Teal
    PrintBoxStatus.Tone.READY -> Color(0xFF2E7D32)
    PrintBoxStatus.Tone.WARNING -> Amber
    PrintBoxStatus.Tone.FAILURE -> Stranded
}

/**
 * The printer report in a full-screen dialog. The report is built when the dialog opens
 * and again whenever [generation] changes.
 */
@Composable
fun UsbPrinterReportDialog(usb: UsbPrintBox, onClose: () -> Unit) {
    val context = LocalContext.current
    // Bumping this rebuilds the report; the build runs in [LaunchedEffect], never in composition.
    val generation = remember { mutableIntStateOf(0) }
    // null while the report is being built.
    val report = remember { mutableStateOf<String?>(null) }
    // The effect restarts each time generation changes, which cancels any build still running.
    // Clearing the report first lets the body show its in-progress state again during a rebuild.
    LaunchedEffect(generation.intValue) {
        report.value = null
        // A thrown build error becomes the report text itself, in the user's language. The message
        // is used when present, and the throwable's own text otherwise.
        report.value = runCatching { usb.buildReport() }.getOrElse {
            tr(
                "The report could not be made: ${it.message ?: it}",
                "No se pudo generar el informe: ${it.message ?: it}",
                "Le rapport n’a pas pu être créé : ${it.message ?: it}",
                "Não foi possível gerar o relatório: ${it.message ?: it}",
                "Der Bericht konnte nicht erstellt werden: ${it.message ?: it}",
            )
        }
    }
    Dialog(
        // Full screen: without this the dialog keeps the platform's default width.
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The body receives the same report and generation holders that the effect above reads
            // and writes, along with onClose and the context.
            UsbPrintUiReportDialogBodyClosure(onClose, report, context, generation)()
        }
    }
}

/** Copies the report to the clipboard; a failure is only logged. */
internal fun copyUsbReport(context: Context, report: String) {
    // runCatching keeps a clipboard error from reaching the caller. The label passed to
    // newPlainText is the clip's description, not its content.
    runCatching {
        val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clip.setPrimaryClip(ClipData.newPlainText("USB printer report", report))
    }.onFailure { Tlog.w("usb printer report: could not copy", it) }
}

/**
 * Writes the report to a text file and opens the share sheet on it; a failure is only
 * logged.
 */
internal fun shareUsbReport(context: Context, report: String) {
    runCatching {
        // Locale.US keeps the timestamp digits in ASCII whatever the device language is. The stamp
        // changes once per second, so two shares in the same second produce the same file name.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val file = ExperimentFiles.write(
            File(context.filesDir, "nikon-experiments"), "usb-printer-report-$stamp.txt",
            report.toByteArray(),
        )
        // The share sheet gets the single file just written under filesDir.
        shareExperimentFiles(context, "Photo Desk USB printer report", listOf(file), "Share the USB printer report")
    }.onFailure { Tlog.w("usb printer report: could not share", it) }
}

// MARK: - The preview sheet

/**
 * The USB print sheet. One photo is prepared and previewed here; several are sent
 * without a prepared image.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UsbPrintSheet(
    store: AppStore,
    requests: List<PrintBox.Request>,
    onDismiss: () -> Unit,
) {
    val usb = store.usbPrintBox
    val box = store.printBox
    // skipPartiallyExpanded makes the sheet open straight to full height, without a half-open
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Exactly one request counts as single. An empty list takes the several-photos path, where
    // nothing is prepared and needs works out to 0.
    val isSingle = requests.size == 1

    LaunchedEffect(Unit) { usb.activate() }

    var preview by remember { mutableStateOf<Bitmap?>(null) }
    var source by remember { mutableStateOf<PrintBox.Source?>(null) }
    var fit by remember { mutableStateOf<PrintFit?>(null) }
    var prepared by remember { mutableStateOf<UsbPrintBox.Prepared?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Starts true. On the several-photos path the effect returns early, so this stays true and
    // reason never receives a problem text.
    var working by remember { mutableStateOf(true) }
    // null lets the fit plan choose the orientation; the rotate button sets it.
    var rotateOverride by remember { mutableStateOf<Boolean?>(null) }
    // Maps the pair (opId, wantBranded) to the source resolved for it. Only the last resolved pair
    // is kept.
    var resolved by remember { mutableStateOf<Pair<Pair<String, Boolean>, PrintBox.Source>?>(null) }

    // The resolved source is cached by photo and branding, so changing only the
    // orientation does not resolve the source again.
    LaunchedEffect(requests, box.wantBranded, rotateOverride) {
        if (!isSingle) return@LaunchedEffect
        // A fresh preparation clears the old problem and the prepared pixels first, so canPrint
        // stays false until the new pixels exist.
        working = true; problem = null; prepared = null
        val opId = requests.first().opId
        val wantBranded = box.wantBranded
        // The cache is reused only when both the photo and the branding choice match. For example,
        // toggling rotation for the same photo skips resolveSource, but switching branding
        // resolves again.
        val cached = resolved?.takeIf { it.first == (opId to wantBranded) }?.second
        when (val r = cached?.let { PrintBox.SourceOutcome.Ready(it) }
            ?: box.resolveSource(opId, wantBranded)) {
            is PrintBox.SourceOutcome.Problem -> { problem = r.why; working = false }
            is PrintBox.SourceOutcome.Ready -> {
                resolved = (opId to wantBranded) to r.source
                val w = UsbPrintSizes.width
                val h = UsbPrintSizes.height
                // Decoding, fitting and rendering run on Dispatchers.Default, away from the main
                // thread. The state writes below happen after withContext returns, back in the
                // effect's context.
                val (plan, sized, px) = withContext(Dispatchers.Default) {
                    val decoded = PrintPrep.decodeUpright(r.source.data)
                    // The plan is computed with the same size and override as the render, so
                    // fit.rotated describes the image actually previewed.
                    val plan = decoded?.let { PrintFit.plan(it.width, it.height, w, h, rotateOverride) }
                    val sized = decoded?.let {
                        PrintPrep.render(it, w, h, rotateOverride).also { _ -> it.recycle() }
                    }
                    // Fills one colour int per pixel, w times h in all, with rows laid end to end
                    // because the stride equals w. This relies on render returning a bitmap at
                    // least w by h.
                    val px = sized?.let { s -> IntArray(w * h).also { s.getPixels(it, 0, w, 0, 0, w, h) } }
                    Triple(plan, sized, px)
                }
                // Both values are null only when decoding failed, and px is null only when sized
                // is. In that case no preview or Prepared is set.
                if (sized == null || px == null) {
                    problem = UsbPrintCopy.UNREADABLE_PHOTO
                } else {
                    source = r.source
                    fit = plan
                    preview = sized
                    // Prepared records the inputs it was made from (photo, branding choice and
                    // override) together with the pixels and whether the source is branded.
                    prepared = UsbPrintBox.Prepared(
                        opId,
                        wantBranded,
                        rotateOverride,
                        px,
                        r.source.isBranded,
                    )
                }
                // Runs on both outcomes of the resolved branch; the Problem branch clears working
                // by itself.
                working = false
            }
        }
    }

    // Read once; the chosen copies are clamped to what this layout offers.
    val context = LocalContext.current
    // remember without keys reads the layout only on first composition, so a layout change made
    // while the sheet is open is not seen.
    val copiesLayout = remember { CopiesLayoutStore.read(context) }
    // Runs once when the sheet opens. It writes back through chooseCopies only when clamping
    // changed the value, so a stored count the layout can show is left untouched.
    LaunchedEffect(Unit) {
        val clamped = copiesLayout.clamp(box.copies)
        if (clamped != box.copies) box.chooseCopies(clamped)
    }

    // The header and fault line are recomputed on each recomposition from the box's current status
    // and prints left.
    val header = PrintSheetLogic.header(usb.status, usb.printsLeft)
    val fault = PrintSheetLogic.faultLine(emptyList(), usb.status)
    // The total prints the job needs, e.g. 3 photos at 2 copies each gives 6. With 4 prints left,
    // 6 > 4 shows the warning; when printsLeft is null, no warning is shown.
    val needs = requests.size * box.copies
    // Warn before sending when the printer reports fewer prints left than the job needs.
    val shortPaper = usb.printsLeft?.let { left ->
        if (needs > left) plural(
            needs,
            tr(
                "Needs 1 print, the printer has $left left. Load paper or print fewer.",
                "Necesita 1 impresión y a la impresora le quedan $left. Cargue papel o imprima menos.",
                "Il faut 1 impression, l’imprimante en a $left. Chargez du papier ou imprimez moins.",
                "Precisa de 1 impressão e a impressora tem $left. Coloque papel ou imprima menos.",
                "Es wird 1 Abzug benötigt, der Drucker hat noch $left. Legen Sie Papier nach oder drucken Sie weniger.",
            ),
            tr(
                "Needs $needs prints, the printer has $left left. Load paper or print fewer.",
                "Necesita $needs impresiones y a la impresora le quedan $left. Cargue papel o imprima menos.",
                "Il faut $needs impressions, l’imprimante en a $left. Chargez du papier ou imprimez moins.",
                "Precisa de $needs impressões e a impressora tem $left. Coloque papel ou imprima menos.",
                "Es werden $needs Abzüge benötigt, der Drucker hat noch $left. Legen Sie Papier nach oder drucken Sie weniger.",
            ),
        ) else null
    }
    // Several photos need only a ready printer, while a single photo also needs its pixels
    // prepared.
    val canPrint = usb.canPrint && (!isSingle || prepared != null)
    // A problem text is passed only once preparation has finished, and the second flag mirrors the
    // prepared part of canPrint.
    val reason = if (canPrint) null else PrintReasons.usb(
        usb.link, usb.model, usb.statusCode, usb.mediaCode,
        usb.failure, !isSingle || prepared != null,
        if (working) null else problem,
    )

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            // The title counts the photos when there are several.
            UsbSheetHeader(
                title = if (isSingle) stringResource(R.string.common_print)
                        else stringResource(R.string.print_n_photos, requests.size),
                header = header, onClose = onDismiss,
            )
            // weight with fill = false lets this scrolling column shrink to fit, so the bottom
            // column with the print button stays on screen even when the content is tall.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (isSingle) {
                    when {
                        // Spinner and text take the preview's maximum height, so the sheet does
                        // not jump in size when the preview arrives.
                        working -> Row(
                            Modifier.fillMaxWidth().height(PRINT_PREVIEW_MAX_HEIGHT),
                            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(Modifier.size(18.dp), color = Teal, strokeWidth = 2.dp)
                            Text("  " + stringResource(R.string.print_preparing_print), color = Ink, fontSize = 12.sp)
                        }
                        // Checked before preview, so a failed re-preparation shows its problem
                        // even though an older preview bitmap is still held.
                        problem != null -> Text(problem!!, color = Stranded, fontSize = 12.sp)
                        preview != null -> {
                            val opId = requests.first().opId
                            // The badge combines whether this photo is queued or printing now with
                            // the copies from its last print, if any.
                            val printing = usb.isInFlightOrQueued(opId)
                            val lastCopies = usb.lastPrint(opId)?.copies
                            val flag = PrintSheetLogic.badge(printing, lastCopies)
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                Box {
                                    Image(
                                        bitmap = preview!!.asImageBitmap(),
                                        contentDescription = stringResource(R.string.print_preview_description),
                                        contentScale = ContentScale.Fit,
                                        modifier = testTagId(
                                            Modifier.heightIn(max = PRINT_PREVIEW_MAX_HEIGHT),
                                            "usbprint.preview",
                                        ),
                                    )
                                    // Badge from the queue state and the last print of this photo.
                                    if (flag != null) {
                                        Text(
                                            flag,
                                            Modifier.align(Alignment.TopStart).padding(6.dp)
                                                .background(Color(0xB3000000), CircleShape)
                                                .padding(horizontal = 8.dp, vertical = 3.dp),
                                            color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                        )
                                    }
                                }
                            }
                            // Flips the orientation the fit chose.
                            fit?.let { f ->
                                TextButton(
                                    onClick = { rotateOverride = !f.rotated },
                                    modifier = testTagId(Modifier, "usbprint.rotate"),
                                ) { UsbPrintUiRotateLabelClosure(f) }
                            }
                            // Caption: the branding note and a severe-crop warning.
                            val isBranded = source?.isBranded == true
                            // note and crop feed the caption; a missing source yields a null note
                            // and an unbranded caption.
                            val note = source?.note
                            // The crop percentage is given only for a severe crop: a
                            // croppedFraction of 0.234 becomes 23, and a mild crop passes null.
                            val crop = fit?.takeIf { it.isSevereCrop }?.let { (it.croppedFraction * 100).roundToInt() }
                            // The caption's isWarning flag picks the warning colour below.
                            val words = PrintSheetLogic.caption(isBranded, note, crop)
                            Text(
                                words.text,
                                modifier = testTagId(Modifier, "usbprint.caption"),
                                color = if (words.isWarning) Brand.warnText else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                        }
                    }
                } else {
                    // With several photos no preview is made; this line only states how many
                    // photos are going.
                    Text(
                        stringResource(R.string.print_photos_prepared, requests.size),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
                // Size row: the size is fixed at 4x6; copies use the stored layout.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.print_size_label, "4x6"),
                        testTagId(Modifier.weight(1f), "usbprint.size"),
                        color = Ink, fontSize = 14.sp,
                    )
                    // Only one of the two copies controls is shown, and a layout other than
                    // STEPPER or BUTTONS shows none.
                    if (copiesLayout == CopiesLayout.STEPPER) {
                        PrintCopiesStepper(
                            box.copies, remember(box) { UsbPrintUiStepperSetCopiesClosure(box) },
                        )
                    }
                }
                if (copiesLayout == CopiesLayout.BUTTONS) {
                    PrintCopiesButtons(box.copies, remember(box) { UsbPrintUiButtonsSetCopiesClosure(box) })
                }
                Spacer(Modifier.height(4.dp))
            }
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Why printing is blocked, with its fix where there is one.
                reason?.let { r ->
                    PrintReasonLine(
                        r,
                        { fix ->
                            when (fix) {
                                // Only these two fixes act from this sheet, and each is handed to
                                // the USB box.
                                PrintFix.ALLOW_USB -> usb.askPermission()
                                PrintFix.RETRY -> usb.retry()
                                PrintFix.OPEN_PRINTING_SETTINGS, PrintFix.OPEN_BOX_PAGE -> Unit
                            }
                        },
                        "usbprint",
                    )
                }
                // The fault line is shown only when no blocking reason is, so the two red messages
                // never stack.
                if (reason == null && fault != null) {
                    Text(
                        fault,
                        modifier = testTagId(Modifier, "usbprint.fault"),
                        color = Brand.redText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The paper warning does not disable the button; canPrint does not depend on
                // prints left.
                if (shortPaper != null) {
                    Text(
                        shortPaper,
                        modifier = testTagId(Modifier, "usbprint.shortPaper"),
                        color = Brand.warnText,
                        fontSize = 12.sp,
                    )
                }
                usb.lastError?.let {
                    Text(it, modifier = testTagId(Modifier, "usbprint.error"), color = Brand.redText, fontSize = 12.sp)
                }
                // Clearing lastError before enqueue means the error line shows only errors raised
                // after this send.
                Button(
                    onClick = {
                        usb.lastError = null
                        // Only a single photo carries its prepared pixels and orientation.
                        usb.enqueue(requests, if (isSingle) prepared else null, if (isSingle) rotateOverride else null)
                        // Closing the sheet confirms the send.
                        onDismiss()
                    },
                    modifier = testTagId(Modifier.fillMaxWidth().heightIn(min = 52.dp), "usbprint.go"),
                    enabled = canPrint,
                    colors = Brand.filledColors(),
                ) { UsbPrintUiPrintButtonLabelClosure(requests, box) }
                // The current job phase text from the box, shown only while it has one.
                usb.phase?.let {
                    Text(
                        it,
                        modifier = testTagId(Modifier, "usbprint.phase"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                }
                // Cancels the jobs still waiting.
                if (usb.waiting.isNotEmpty()) {
                    // Appears only while jobs are waiting, and cancels through the box.
                    TextButton(onClick = { usb.cancelQueue() }) { Text(stringResource(R.string.print_cancel_queued)) }
                }
                // The report left when the queue finished, until dismissed.
                usb.queueReport?.let {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(it, Modifier.weight(1f), color = Ink, fontSize = 12.sp)
                        // Clears the finished-queue report through the box, which removes this
                        // row.
                        TextButton(onClick = { usb.dismissQueueReport() }) { Text("Dismiss") }
                    }
                }
                Text(
                    PrintSheetLogic.WAIT_NOTE,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/** The print sheet's header row: close button, title and the printer's state. */
@Composable
private fun UsbSheetHeader(title: String, header: PrintSheetLogic.Header, onClose: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        // The close button on the left calls the same onClose as dismissing the sheet.
        TextButton(onClose, modifier = testTagId(Modifier, "usbprint.close")) { Text(Brand.CANCEL) }
        Text(
            title,
            Modifier.weight(1f),
            color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        )
        // The when must name every HeaderTone, so a new tone needs a dot colour here.
        val dot = when (header.tone) {
            PrintSheetLogic.HeaderTone.OK -> Color(0xFF2E7D32)
            PrintSheetLogic.HeaderTone.LOW -> Amber
            PrintSheetLogic.HeaderTone.WORKING -> Teal
            PrintSheetLogic.HeaderTone.FAULT -> Stranded
            PrintSheetLogic.HeaderTone.IDLE -> Color(0xFF5F6F7A)
        }
        Row(
            testTagId(Modifier.padding(end = 12.dp), "usbprint.headerState"),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(Modifier.size(9.dp).background(dot, CircleShape))
            // maxLines = 1 keeps a long state text from wrapping the header; the LOW tone also
            // uses the warning text colour.
            Text(
                header.text,
                color = if (header.tone == PrintSheetLogic.HeaderTone.LOW) Brand.warnText else Ink,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
        }
    }
}
