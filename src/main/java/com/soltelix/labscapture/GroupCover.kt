/*
 * Draws a group's cover in a fixed-size rounded square with a spoken label. The first frame shows
 * whatever the local thumbnail cache already holds. If it holds nothing, an effect loads the image
 * and writes it into the shared state, which redraws the square.
 */
package com.soltelix.labscapture

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A group's cover: this phone's thumbnail of [localId] when it has one, else the server's
 * thumbnail of [serverId]; a neutral square until one arrives.
 */
@Composable
fun GroupCover(store: AppStore, localId: String?, serverId: String?, size: Dp, contentDescription: String, testTag: String) {
    // Both ids key this state, so a change to either drops the old image and peeks again. A
    // thumbnail already held for localId therefore shows on the first frame without waiting for
    // the effect.
    var bitmap by remember(localId, serverId) { mutableStateOf<Bitmap?>(localId?.let { GroupDetailThumbs.peek(it) }) }
    LaunchedEffect(localId, serverId) {
        // The effect is keyed the same way and sees the freshly reset state, so it loads only when
        // the peek found nothing.
        if (bitmap == null) {
            // The server is asked only when localId is null or the local load gives null; if both
            // give null, the square stays empty.
            bitmap = localId?.let { GroupDetailThumbs.load(store, it) } ?: serverId?.let { GroupServerThumbs.image(store, it) }
        }
    }
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFE6ECEF))
            .semantics { this.contentDescription = contentDescription }
            .testTagId(testTag),
    ) {
        bitmap?.let {
            // Crop fills the whole square and trims the longer side rather than leaving bands.
            Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}
