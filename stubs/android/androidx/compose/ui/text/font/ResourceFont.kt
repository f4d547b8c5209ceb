// Stand-in for Compose-Android's Font(resId): the font file is read from the app's Android resources
// (res/font) when Compose first needs it, and handed to Compose Multiplatform's byte-array font.
package androidx.compose.ui.text.font

import android.app.ActivityThread

fun Font(resId: Int, weight: FontWeight = FontWeight.Normal, style: FontStyle = FontStyle.Normal): Font =
    androidx.compose.ui.text.platform.Font(
        identity = "res-font-$resId",
        getData = { ActivityThread.currentApplication().resources.openRawResource(resId).use { it.readBytes() } },
        weight = weight,
        style = style,
    )
