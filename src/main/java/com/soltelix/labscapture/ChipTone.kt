/*
 * Three chip tones, declared in order OK, WARN, then BAD.
 */
package com.soltelix.labscapture

enum class ChipTone { OK, WARN, BAD }
