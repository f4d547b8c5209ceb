package com.soltelix.labscapture

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The rotate button's words: it turns the photo the other way from how the fit laid it. */
@Composable
internal fun UsbPrintUiRotateLabelClosure(fit: PrintFit) {
    // Names the opposite of the current fit. tr's five phrases must keep the same language order
    // in both calls.
    Text(
        if (fit.rotated) tr("Print it upright", "Imprimirla vertical", "L’imprimer droite", "Imprimir em pé", "Aufrecht drucken")
        else tr("Turn it sideways", "Girarla de lado", "La tourner sur le côté", "Virar de lado", "Quer drucken"),
    )
}
