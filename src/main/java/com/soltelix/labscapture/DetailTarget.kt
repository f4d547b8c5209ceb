package com.soltelix.labscapture

/**
 * File-private holder for one optional group id, compared by value.
 */
private data class DetailTarget(val groupId: String?)
