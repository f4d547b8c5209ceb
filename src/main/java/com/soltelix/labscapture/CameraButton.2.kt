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

// Capture entry points: the floating shortcut and the empty-gallery prompt.

object CameraButton {
    val FIRST_PHOTO_LINE = "Tap, check the axis, press the button"

    val TEAL = Color(0xFF14B8A6)
}

/** Floating shortcut that starts taking photos. */
@Composable
fun TakePhotosFab(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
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
    Column(
        modifier = modifier
            .padding(horizontal = 32.dp)
            .testTagId("gallery.firstPhoto"),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            Icons.Filled.CameraAlt,
            contentDescription = null,
            tint = CameraButton.TEAL
        )
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onClick,
            modifier = Modifier.testTagId("gallery.firstPhoto.button"),
            colors = ButtonDefaults.buttonColors(
                containerColor = CameraButton.TEAL,
                contentColor = Color.White
            )
        ) {
            Icon(
                Icons.Filled.CameraAlt,
                contentDescription = null,
                modifier = Modifier.padding(end = 8.dp)
            )
            Text("Take your first darkroom photo")
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = CameraButton.FIRST_PHOTO_LINE,
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}
