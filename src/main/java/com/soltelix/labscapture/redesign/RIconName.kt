/*
 * Names fourteen icons, each paired with an outlined Material vector from the Compose icons
 * library. Each entry states its token explicitly, so renaming a constant leaves its token
 * unchanged; every token currently equals the constant's name in lowercase. The pack-up layout
 * picks Warn, Check and Camera from here. Only Check and Upload set a separate disc glyph.
 */
package com.soltelix.labscapture.redesign

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowCircleUp
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Help
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Power
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The icon set. Every entry carries a string token; discVector is the glyph drawn on a small disc
 * and defaults to vector.
 */
enum class RIconName(val token: String, val vector: ImageVector,
                      val discVector: ImageVector = vector) {
    /**
     * Its disc glyph is a bare rounded check mark, not the outlined check inside a circle that
     * vector draws.
     */
    Check("check", Icons.Outlined.CheckCircle, Icons.Rounded.Check),
    Plug("plug", Icons.Outlined.Power),
    Wifi("wifi", Icons.Outlined.Wifi),
    Phone("phone", Icons.Outlined.Smartphone),
    Camera("camera", Icons.Outlined.PhotoCamera),
    Bag("bag", Icons.Outlined.ShoppingBag),
    Clock("clock", Icons.Outlined.Schedule),
    Warn("warn", Icons.Outlined.Warning),
    Bad("bad", Icons.Outlined.Report),
    Gear("gear", Icons.Outlined.Settings),
    Help("help", Icons.Outlined.Help),
    Chevron("chevron", Icons.Outlined.ChevronRight),
    /**
     * On a disc it draws a bare rounded up arrow instead of the outlined arrow in a circle.
     */
    Upload("upload", Icons.Outlined.ArrowCircleUp, Icons.Rounded.ArrowUpward),
    Info("info", Icons.Outlined.Info);
}
