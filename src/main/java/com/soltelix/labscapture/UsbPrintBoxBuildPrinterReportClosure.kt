/*
 * Builds a plain-text diagnostic report of the USB printer link. It gathers an app and phone
 * header, the link state with any last failure, live replies to three read-only queries, the
 * printers found and the port listing, then passes all of them to UsbPrinterReport.render. The
 * queries run under box.lock, the mutex the refresh and watch loops also take before they use the
 * session, so the report's commands never interleave with theirs.
 */
package com.soltelix.labscapture

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/** The printer report: the printers attached, the link, the printer's replies to the read-only queries and the diag tail. */
class UsbPrintBoxBuildPrinterReportClosure(private val box: UsbPrintBox) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        val manager = AndroidDnpUsb.manager(box.context)
        val header = UsbReport.header(
            BuildConfig.VERSION_NAME,
            "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "${Build.MANUFACTURER} ${Build.MODEL}",
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()),
        )
        // listOfNotNull drops the failure line when box.failure is null, which leaves only the
        // link line.
        val steps = listOfNotNull("link: ${box.link}", box.failure?.let { "last failure: $it" })
        val probes = box.lock.withLock {
            // With no open session the probe list is empty, and the report still renders without
            // printer replies.
            val s = box.session ?: return@withLock emptyList()
            // A failed query becomes null through runCatching, so one bad reply still leaves a row
            // for it and does not stop the other two queries.
            listOf(DnpQueries.STATUS, DnpQueries.MEDIA, DnpQueries.MQTY).map { command ->
                UsbPrinterReport.parse(command.label, runCatching { s.query(command) }.getOrNull())
            }
        }
        return UsbPrinterReport.render(
            header,
            AndroidDnpUsb.findPrinters(manager).map(AndroidDnpUsb::describe),
            steps,
            probes,
            UsbReport.read(manager),
            box.diagTail(),
        )
    }
}
