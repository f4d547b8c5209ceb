/*
 * Immutable value holding one queued operation's id, kind, display label and attempt count.
 */
package com.soltelix.labscapture

data class QueueItemView(val id: String, val kind: OpKind, val label: String, val attempts: Int)
