/*
 * Renders the printing page of the settings sheet. The first group holds the on/off toggle; when
 * printing is off, it ends after the toggle and nothing else on the page is shown. With printing
 * on, the same group offers the three print methods and the branded-copy toggle. A group follows
 * for the chosen method's own settings, and last a copies layout choice that is saved through
 * CopiesLayoutStore. For the print box, the IP field edits a local copy of the host, which reaches
 * the box only when OK is pressed.
 */
package com.soltelix.labscapture

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The settings sheet's printing page: printing on or off, where this phone's prints
 * go ([PrintMethod]), that way's own settings, the branded copy and the copies layout.
 */
@Composable
fun PrintingPage(store: AppStore) {
    val box = store.printBox
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    SettingsGroup(PrintingPageCopy.SECTION) {
        SettingsToggle(stringResource(R.string.settings_page_printing), box.printingEnabled, box::enablePrinting, "settings.printing")
        // With printing off, the group ends after the toggle.
        if (!box.printingEnabled) return@SettingsGroup
        // Each method gets a choice row with a test tag built from its lowercased enum name, for
        // example settings.printing.usb.
        listOf(
            Triple(PrintMethod.STATION, PrintingPageCopy.STATION_TITLE, PrintingPageCopy.STATION_SUB),
            Triple(PrintMethod.BOX, PrintingPageCopy.BOX_TITLE, PrintingPageCopy.BOX_SUB),
            Triple(PrintMethod.USB, UsbPrintCopy.TITLE, UsbPrintCopy.SUB),
        ).forEach { (method, title, sub) ->
            SettingsDivider()
            SettingsChoiceRow(title, box.printMethod == method, { box.choosePrintMethod(method) },
                "settings.printing.${method.name.lowercase()}", sub)
        }
        SettingsDivider()
        SettingsToggle(
            tr("Print the branded copy", "Imprimir la copia con marca", "Imprimer la copie avec marque",
                "Imprimir a cópia com marca", "Die Kopie mit Branding drucken"),
            box.wantBranded, box::preferBranded, "settings.printing.branded",
        )
    }
    // This return also skips the copies group below, so with printing off only the toggle shows.
    if (!box.printingEnabled) return
    when (box.printMethod) {
        PrintMethod.STATION -> {
            SettingsGroup { PrintToCard(store) }
            SettingsFootnote(PrintingPageCopy.STATION_FOOTER)
        }
        PrintMethod.USB -> {
            SettingsGroup { UsbPrintSettings(store) }
            SettingsFootnote(UsbPrintCopy.FOOTER)
        }
        PrintMethod.BOX -> {
            // The field's text starts from box.host the first time this branch composes. Typing
            // changes only this local copy.
            var host by remember { mutableStateOf(box.host) }
            SettingsGroup(PrintingPageCopy.BOX_TITLE) {
                val status = box.status
                // The detail and the search result are joined with a space; when both are missing
                // the row has no subtitle.
                SettingsRow(status.headline, listOfNotNull(status.detail, box.searchResult).joinToString(" ").ifEmpty { null },
                    Modifier.testTagId("settings.printing.boxStatus"))
                SettingsDivider()
                OutlinedTextField(
                    host, { host = it }, Modifier.padding(horizontal = 16.dp, vertical = 8.dp).testTagId("settings.printing.host"),
                    label = { Text("IP") }, singleLine = true,
                    trailingIcon = {
                        TextButton({ box.disconnect(); box.useHost(host.trim()); box.connect() }, Modifier.testTagId("settings.printing.connect")) {
                            Text("OK")
                        }
                    },
                )
                SettingsDivider()
                SettingsAction(
                    tr("Look for the box on this Wi-Fi", "Buscar la caja en este Wi-Fi", "Chercher le boîtier sur ce Wi-Fi",
                        "Procurar a caixa neste Wi-Fi", "Box in diesem WLAN suchen"),
                    { box.disconnect(); scope.launch { box.search() } }, "settings.printing.search",
                )
                SettingsDivider()
                // The box page opens for the saved host, not for unsaved text in the field.
                SettingsAction(PrintBoxPortal.TITLE, { openBoxPage(context, box.host) }, "settings.printing.boxPage")
            }
            SettingsFootnote(PrintBoxPortal.HINT)
            SettingsGroup(PrintingPageCopy.STUCK_SECTION) {
                SettingsAction(
                    tr("Clear the box's print queue", "Vaciar la cola de la caja", "Vider la file du boîtier",
                        "Limpar a fila da caixa", "Druckwarteschlange der Box leeren"),
                    { scope.launch { box.clearBoxQueue() } }, "settings.printing.clearQueue",
                )
            }
        }
    }
    SettingsGroup(tr("Copies", "Copias", "Copies", "Cópias", "Kopien")) {
        // The saved layout is read once, when the group first composes.
        var layout by remember { mutableStateOf(CopiesLayoutStore.read(context)) }
        CopiesLayout.entries.forEachIndexed { i, choice ->
            if (i > 0) SettingsDivider()
            // The local state and the stored choice are both updated, so the row shows the pick at
            // once and it persists.
            SettingsChoiceRow(choice.label, layout == choice, {
                layout = choice
                CopiesLayoutStore.write(context, choice)
            }, "settings.printing.copies.${choice.stored}")
        }
    }
}

/** Opens the print box's own page ([PrintBoxPortal.url]) in the browser. */
internal fun openBoxPage(context: Context, host: String) {
    // When PrintBoxPortal.url gives null for the host, nothing opens.
    PrintBoxPortal.url(host)?.let { openOutside(context, Uri.parse(it)) }
}
