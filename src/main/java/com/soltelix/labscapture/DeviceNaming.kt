/*
 * Defines the device label length cap that DeviceLabelRules.sanitize enforces.
 */
package com.soltelix.labscapture

/**
 * Counted in code points; longer labels are cut, then trimmed.
 */
const val DEVICE_LABEL_MAX: Int = 60
