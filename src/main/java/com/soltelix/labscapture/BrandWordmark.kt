@file:JvmName("BrandKt")

package com.soltelix.labscapture

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The "SolteLix LABS" wordmark: "Spot" and "Photos" in ink, "My" in the accent teal, then
 *  the LABS pill badge. [onDark] switches the ink letters to white for dark backgrounds. */
@Composable
fun BrandWordmark(onDark: Boolean, modifier: Modifier = Modifier) {
    // Dark letters on light backgrounds; white on dark ones.
    val ink = if (onDark) Color.White else com.soltelix.labscapture.Ink
    // A local teal, not [Brand.teal]. It colours both "My" and the LABS pill, so changing Brand
    // leaves the wordmark unchanged.
    val teal = Color(0xFF22B5C6)
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The three words sit with no gap and share one bottom edge, so they read as a single
        // word.
        Row(verticalAlignment = Alignment.Bottom) {
            Text("Spot", color = ink, fontWeight = FontWeight.Bold, fontSize = 22.sp)
            Text("My", color = teal, fontWeight = FontWeight.Bold, fontSize = 22.sp)
            Text("Photos", color = ink, fontWeight = FontWeight.Bold, fontSize = 22.sp)
        }
        Spacer(Modifier.width(10.dp))
        // The background is applied before padding, so the pill fill also covers the padding
        // around the letters.
        Text(
            "LABS", color = Color.White, fontWeight = FontWeight.Black, fontSize = 11.sp,
            letterSpacing = 2.sp,
            modifier = Modifier.background(teal, CircleShape).padding(horizontal = 9.dp, vertical = 3.dp)
        )
    }
}
