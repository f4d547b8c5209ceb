package com.soltelix.labscapture

/**
 * How a status line is read: whether it is good news, bad news, or a fact.
 */
enum class SonyTone { INFO, SUCCESS, WARNING, ERROR }
