package com.soltelix.labscapture

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both visibility rules require the phone source, so any other CaptureSource hides the shortcut
 * and the first-photo prompt.
 */
internal object CameraButton {
    /** The button's label, localized. */
    val LABEL: String get() = tr("Take photos", "Tomar fotos", "Prendre des photos", "Tirar fotos", "Fotos aufnehmen")

    /** The prompt shown on a zero-photo event (see [emptyPromptShown]), localized. */
    val FIRST_PHOTO: String
        get() = tr("Take your first photo", "Tome su primera foto", "Prenez votre première photo",
            "Tire sua primeira foto", "Nehmen Sie Ihr erstes Foto auf")

    /** The line under [FIRST_PHOTO] saying where the photos go, localized. */
    val FIRST_PHOTO_LINE: String
        get() = tr("Photos you take here go straight into this event.",
            "Las fotos que tome aquí van directo a este evento.",
            "Les photos que vous prenez ici vont directement dans cet événement.",
            "As fotos que você tirar aqui vão direto para este evento.",
            "Fotos, die Sie hier aufnehmen, gehen direkt in dieses Event.")

    /**
     * A teal separate from [Brand]. The floating shortcut and the first-photo prompt read only
     * this one, so Brand changes do not reach them.
     */
    val TEAL = Color(0xFF0EA5B4)

    /** The button shows only for the phone source, while the gallery is showing, with no photo
     *  open and no selection in progress. */
    fun shown(source: CaptureSource, galleryShowing: Boolean, photoOpen: Boolean, selecting: Boolean = false): Boolean =
        source == CaptureSource.PHONE && galleryShowing && !photoOpen && !selecting

    /** The first-photo prompt shows for the phone source when the event has neither photos nor
     *  folders. */
    fun emptyPromptShown(source: CaptureSource, noPhotos: Boolean, noFolders: Boolean): Boolean =
        source == CaptureSource.PHONE && noPhotos && noFolders
}

// Capture entry points: the floating shortcut and the empty-gallery prompt.

/** Floating shortcut that starts taking photos. */
@Composable
fun TakePhotosFab(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The test tag is the id UI tests look the shortcut up by; keep it when restyling.
    FloatingActionButton(
        onClick = onClick,
        modifier = modifier.testTagId("capture.fab.takePhotos"),
        containerColor = CameraButton.TEAL,
        contentColor = Color.White
    ) {
        Icon(Icons.Filled.CameraAlt, contentDescription = null)
    }
}

@Composable
internal fun TakeFirstPhotoPrompt(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The test tags on this column and its button are the ids UI tests use; keep them stable.
    Column(
        modifier = modifier
            .padding(horizontal = 32.dp)
            .testTagId("gallery.firstPhoto"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With a null contentDescription, the icon adds no accessibility label.
        Icon(
            Icons.Filled.CameraAlt,
            contentDescription = null,
            tint = CameraButton.TEAL
        )
        Spacer(Modifier.height(12.dp))
        // Colours come from [CameraButton.TEAL] instead of [Brand.filledColors], so the Brand
        // button styling does not apply here.
        Button(
            onClick = onClick,
            modifier = Modifier.testTagId("gallery.firstPhoto.button"),
            colors = ButtonDefaults.buttonColors(
                containerColor = CameraButton.TEAL,
                contentColor = Color.White
            )
        ) {
            // The end padding separates the icon from the button label.
            Icon(
                Icons.Filled.CameraAlt,
                contentDescription = null,
                modifier = Modifier.padding(end = 8.dp)
            )
            Text("Take your first darkroom photo")
        }
        Spacer(Modifier.height(10.dp))
        // Reads the localized [CameraButton.FIRST_PHOTO_LINE], and its colour follows the theme's
        // onSurfaceVariant.
        Text(
            text = CameraButton.FIRST_PHOTO_LINE,
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}
