/*
 * Declares one file-private constant: a count of three settle tries.
 */
package com.soltelix.labscapture

private const val SETTLE_TRIES = 3
