/*
 * Enumerates the three chip kinds: sync, camera and printer.
 */
package com.soltelix.labscapture

enum class ChipKind { SYNC, CAMERA, PRINTER }
